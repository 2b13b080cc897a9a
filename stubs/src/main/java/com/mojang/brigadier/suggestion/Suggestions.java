// Stand-in for Brigadier's Suggestions: completions that each replace the input from `start` on, sorted, without repeats.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
	private final int start;
	private final List<String> texts;

	public Suggestions(int start, List<String> texts) {
		this.start = start;
		List<String> sorted = new ArrayList<>();
		for (String t : texts) if (!sorted.contains(t)) sorted.add(t);
		sorted.sort(String::compareToIgnoreCase);
		this.texts = List.copyOf(sorted);
	}

	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(new Suggestions(0, List.of()));
	}

	public int start() {
		return start;
	}

	public List<String> texts() {
		return texts;
	}

	public boolean isEmpty() {
		return texts.isEmpty();
	}

	/** One set from several: each completion widened back to the earliest start, taking the typed text between. */
	public static Suggestions merge(String input, List<Suggestions> all) {
		int from = all.stream().filter(s -> !s.isEmpty()).mapToInt(s -> s.start).min().orElse(input.length());
		List<String> texts = new ArrayList<>();
		for (Suggestions s : all) for (String t : s.texts) texts.add(input.substring(from, s.start) + t);
		return new Suggestions(from, texts);
	}
}
