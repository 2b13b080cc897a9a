// Stand-in for Brigadier's CommandSyntaxException: a command error with its message and where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(Message message) {
		this(message, null, -1);
	}

	public CommandSyntaxException(Message message, String input, int cursor) {
		super(message.getString(), null, false, false);
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	/** The message, then (when the input is known) up to ten characters before the cursor and {@code <--[HERE]}. */
	@Override
	public String getMessage() {
		String text = message.getString();
		if (input == null || cursor < 0) return text;
		int at = Math.min(input.length(), cursor);
		return text + " at position " + cursor + ": " + (at > 10 ? "..." : "")
				+ input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
	}
}
