// Stand-in for Brigadier's CommandNode: a node of the command tree with children, a command, a requirement and a redirect.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Predicate<S> requirement;
	private final CommandNode<S> redirect;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
		this.command = command;
		this.requirement = requirement;
		this.redirect = redirect;
	}

	public abstract String getName();

	/** Reads this node's part of the input at the reader's cursor into the context. */
	public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;

	public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
			throws CommandSyntaxException;

	public Command<S> getCommand() {
		return command;
	}

	public Predicate<S> getRequirement() {
		return requirement;
	}

	public CommandNode<S> getRedirect() {
		return redirect;
	}

	public boolean canUse(S source) {
		return requirement.test(source);
	}

	public Collection<CommandNode<S>> getChildren() {
		return children.values();
	}

	public CommandNode<S> getChild(String name) {
		return children.get(name);
	}

	/** Adds a child; one of the same name is merged into (its command replaced, the new grandchildren added). */
	public void addChild(CommandNode<S> node) {
		CommandNode<S> old = children.get(node.getName());
		if (old == null) {
			children.put(node.getName(), node);
			return;
		}
		if (node.command != null) old.command = node.command;
		for (CommandNode<S> grandchild : node.getChildren()) old.addChild(grandchild);
	}

	/** The children worth trying at the cursor: the literal the next word names, else every argument child. */
	public Collection<CommandNode<S>> getRelevantNodes(StringReader reader) {
		String input = reader.getString();
		int end = input.indexOf(' ', reader.getCursor());
		CommandNode<S> literal = children.get(input.substring(reader.getCursor(), end < 0 ? input.length() : end));
		if (literal instanceof LiteralCommandNode) return List.of(literal);
		return children.values().stream().filter(n -> n instanceof ArgumentCommandNode).toList();
	}
}
