// Stand-in for Brigadier's CommandDispatcher: holds the command tree; parses, runs and completes typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Parses a typed line down the command tree, runs the command of the last node matched and lists
 * completions for the line's end. Unlike Brigadier, it applies no redirect modifiers or forks and
 * reports to no result consumer.
 */
public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public RootCommandNode<S> getRoot() {
		return root;
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	/** Runs the command of the last node matched (after any redirect), with the context's source. */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		StringReader reader = parse.getReader();
		if (reader.canRead()) {
			if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
			throw parse.getContext().isEmpty() ? BuiltInExceptions.unknownCommand(reader) : BuiltInExceptions.unknownArgument(reader);
		}
		CommandContext<S> context = parse.getContext().build(reader.getString());
		while (context.getChild() != null) context = context.getChild();
		if (context.getCommand() == null) throw BuiltInExceptions.unknownCommand(reader);
		// Runs once with the source the parse began with, where Brigadier would first pass it
		// through each redirect's modifier.
		return context.getCommand().run(context);
	}

	public ParseResults<S> parse(String input, S source) {
		return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
	}

	/**
	 * Tries each usable relevant child at the cursor; of those that parse, the first to read the whole line wins
	 * (else the first without errors further on, else the first).
	 */
	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
		S source = soFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		List<ParseResults<S>> potentials = new ArrayList<>();
		for (CommandNode<S> child : node.getRelevantNodes(original)) {
			if (!child.canUse(source)) continue;
			CommandContextBuilder<S> context = soFar.copy();
			StringReader reader = new StringReader(original);
			try {
				// A RuntimeException thrown here escapes the whole parse, where Brigadier would
				// turn it into a syntax error for this node.
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ' ') throw BuiltInExceptions.expectedSeparator(reader);
			} catch (CommandSyntaxException e) {
				errors.put(child, e);
				continue;
			}
			context.withCommand(child.getCommand());
			CommandNode<S> redirect = child.getRedirect();
			if (reader.canRead(redirect == null ? 2 : 1)) {
				reader.skip();
				if (redirect != null) {
					ParseResults<S> rest = parseNodes(redirect, reader, new CommandContextBuilder<>(source));
					context.withChild(rest.getContext());
					return new ParseResults<>(context, rest.getReader(), rest.getExceptions());
				}
				potentials.add(parseNodes(child, reader, context));
			} else {
				potentials.add(new ParseResults<>(context, reader, Map.of()));
			}
		}
		if (potentials.isEmpty()) return new ParseResults<>(soFar, original, errors);
		potentials.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
				.thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1));
		return potentials.get(0);
	}

	/** Completions for the end of the parsed line: the choices of the node before the word being typed. */
	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		String input = parse.getReader().getString();
		int cursor = input.length();
		CommandNode<S> parent = root;
		int start = 0;
		CommandContextBuilder<S> at = parse.getContext();
		walk:
		for (CommandContextBuilder<S> c = at; c != null; c = c.getChild()) {
			at = c;
			for (CommandContextBuilder.Parsed<S> p : c.getNodes()) {
				if (p.end() >= cursor) break walk;
				parent = p.node().getRedirect() != null ? p.node().getRedirect() : p.node();
				start = p.end() + 1;
			}
		}
		CommandContext<S> context = at.build(input);
		List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
		for (CommandNode<S> child : parent.getChildren()) {
			if (!child.canUse(at.getSource())) continue;
			try {
				futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
			} catch (CommandSyntaxException ignored) {
				// a provider that cannot answer offers nothing
			}
		}
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
				.thenApply(v -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
	}
}
