// Stand-in for Minecraft's SharedSuggestionProvider: offers the candidates that start with what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
	static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemainingLowerCase();
		for (String c : candidates) if (c.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) builder.suggest(c);
		return builder.buildFuture();
	}

	/** Ids match on the whole id, or on the path alone for the minecraft namespace. */
	static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
		String typed = builder.getRemainingLowerCase();
		for (ResourceLocation id : ids) {
			if (id.toString().startsWith(typed) || id.m_135827_().equals("minecraft") && id.m_135815_().startsWith(typed)) {
				builder.suggest(id.toString());
			}
		}
		return builder.buildFuture();
	}
}
