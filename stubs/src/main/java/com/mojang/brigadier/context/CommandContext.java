// Stand-in for Brigadier's CommandContext: the source, the parsed arguments and the command of one parsed line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> arguments;
	private final Command<S> command;
	private final CommandContext<S> child;

	public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command, CommandContext<S> child) {
		this.source = source;
		this.input = input;
		this.arguments = arguments;
		this.command = command;
		this.child = child;
	}

	public S getSource() {
		return source;
	}

	public Command<S> getCommand() {
		return command;
	}

	/** The context of what was parsed after a redirect, or null. */
	public CommandContext<S> getChild() {
		return child;
	}

	@SuppressWarnings("unchecked")
	public <V> V getArgument(String name, Class<V> clazz) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		// Only int, long, double and boolean are boxed in this stub, so another primitive such as
		// float fails; Brigadier boxes every primitive.
		Class<?> boxed = !clazz.isPrimitive() ? clazz : clazz == int.class ? Integer.class : clazz == long.class ? Long.class
				: clazz == double.class ? Double.class : clazz == boolean.class ? Boolean.class : clazz;
		if (!boxed.isInstance(value)) {
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
					+ ", not " + clazz);
		}
		return (V) value;
	}
}
