// Stand-in for Brigadier's built-in errors: unknown command, bad argument, numbers out of bounds, bad strings.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;

public final class BuiltInExceptions {
	private BuiltInExceptions() {}

	/** An error with the given text at the reader's cursor. */
	public static CommandSyntaxException error(String text, StringReader at) {
		return new SimpleCommandExceptionType(new LiteralMessage(text)).createWithContext(at);
	}

	public static CommandSyntaxException unknownCommand(StringReader at) {
		return error("Unknown or incomplete command, see below for error", at);
	}

	public static CommandSyntaxException unknownArgument(StringReader at) {
		return error("Incorrect argument for command", at);
	}

	public static CommandSyntaxException expectedSeparator(StringReader at) {
		return error("Expected whitespace to end one argument, but found trailing data", at);
	}

	/** {@code kind} is Integer, Long or Double; the cursor is put back at the number's start. */
	public static CommandSyntaxException tooLow(String kind, Object min, Object found, StringReader at, int start) {
		at.setCursor(start);
		return error(kind + " must not be less than " + min + ", found " + found, at);
	}

	public static CommandSyntaxException tooHigh(String kind, Object max, Object found, StringReader at, int start) {
		at.setCursor(start);
		return error(kind + " must not be more than " + max + ", found " + found, at);
	}
}
