// Stand-in for Brigadier's CommandContextBuilder: what has been parsed so far (nodes, arguments, command, redirect child).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
	/** One parsed node and the input range [start, end) it took. */
	public record Parsed<S>(CommandNode<S> node, int start, int end) {}

	private final Map<String, Object> arguments = new LinkedHashMap<>();
	private final List<Parsed<S>> nodes = new ArrayList<>();
	private final S source;
	private Command<S> command;
	private CommandContextBuilder<S> child;

	public CommandContextBuilder(S source) {
		this.source = source;
	}

	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
		copy.arguments.putAll(arguments);
		copy.nodes.addAll(nodes);
		copy.command = command;
		copy.child = child;
		return copy;
	}

	public S getSource() {
		return source;
	}

	public List<Parsed<S>> getNodes() {
		return nodes;
	}

	public CommandContextBuilder<S> getChild() {
		return child;
	}

	/** Whether no input was taken yet. */
	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	/**
	 * Keeps just the value, whereas Brigadier's builder stores a ParsedArgument that holds the
	 * value together with its input range.
	 */
	public void withArgument(String name, Object value) {
		arguments.put(name, value);
	}

	public void withNode(CommandNode<S> node, int from, int to) {
		nodes.add(new Parsed<>(node, from, to));
	}

	public void withCommand(Command<S> command) {
		this.command = command;
	}

	public void withChild(CommandContextBuilder<S> child) {
		this.child = child;
	}

	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, Map.copyOf(arguments), command, child == null ? null : child.build(input));
	}
}
