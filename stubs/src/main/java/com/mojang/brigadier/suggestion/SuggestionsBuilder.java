// Stand-in for Brigadier's SuggestionsBuilder: collects completions that replace the input from `start` to its end.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final List<String> texts = new ArrayList<>();

	public SuggestionsBuilder(String input, int start) {
		this.input = input;
		this.start = start;
	}

	public int getStart() {
		return start;
	}

	public String getRemaining() {
		return input.substring(start);
	}

	public String getRemainingLowerCase() {
		return getRemaining().toLowerCase(Locale.ROOT);
	}

	/** Adds a completion, unless it is exactly what is already typed. */
	public SuggestionsBuilder suggest(String text) {
		if (!text.equals(getRemaining())) texts.add(text);
		return this;
	}

	public SuggestionsBuilder createOffset(int start) {
		return new SuggestionsBuilder(input, start);
	}

	public Suggestions build() {
		return new Suggestions(start, texts);
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(build());
	}
}
