package com.tortavik.bsp_region_guard.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Tab completion for a trigger's arguments, worked out from the typed text word by word: the word under the cursor
 * decides which candidates are offered.
 */
public final class TriggerSuggestions {
	private TriggerSuggestions() {
	}

	/** Where the word being replaced starts, and what can stand there. */
	public record Result(int start, List<String> suggestions) {
	}

	/**
	 * {@code at} is the block position offered for the coordinates (may be null), {@code worlds} the known world ids
	 * and {@code remote} further destinations.
	 */
	public static Result suggest(String cause, String typed, @Nullable int[] at, List<String> worlds,
								 List<String> remote) {
		// The word under the cursor starts after the last space; everything before it is already typed.
		var start = typed.lastIndexOf(' ') + 1;
		var done = start == 0 ? new String[0] : typed.substring(0, start).trim().split("\\s+");
		var current = typed.substring(start);

		var out = new ArrayList<String>();
		// A timer reads `<seconds> <destination> ...`, every other cause reads `<destination> ...`, so everything after
		// the destination is shifted by one word for a timer.
		int word = done.length;
		boolean timed = "timer".equalsIgnoreCase(cause);
		int subject = timed ? 1 : 0;
		if (word < subject) {
			// Common timer intervals in seconds.
			out.addAll(List.of("10", "30", "60", "300"));
		} else if (word == subject) {
			// The destination: here, a world id (also without the minecraft: namespace), or a remote one.
			out.add("here");
			out.addAll(worlds);
			for (var w : worlds) if (w.startsWith("minecraft:")) out.add(w.substring("minecraft:".length()));
			out.addAll(remote);
		} else if (!done[subject].equalsIgnoreCase("here") && word <= subject + 3 && at != null) {
			// The coordinates: the remaining ones together first, then the current axis alone.
			int axis = word - subject - 1;
			var rest = new StringBuilder();
			for (int i = axis; i < 3; i++) rest.append(rest.length() == 0 ? "" : " ").append(at[i]);
			out.add(rest.toString());
			if (axis < 2) out.add(String.valueOf(at[axis]));
		}

		// Keep each candidate once if it starts with the typed word, ignoring case.
		var matching = new ArrayList<String>();
		for (var s : out) if (s.toLowerCase(Locale.ROOT).startsWith(current.toLowerCase(Locale.ROOT)) && !matching.contains(s)) matching.add(s);
		return new Result(start, matching);
	}
}
