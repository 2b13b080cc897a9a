// Stand-in for Brigadier's StringReader: a cursor over a command line that reads words, strings and numbers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public StringReader(StringReader other) {
		this.string = other.string;
		this.cursor = other.cursor;
	}

	public String getString() {
		return string;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public String getRemaining() {
		return string.substring(cursor);
	}

	public boolean canRead(int length) {
		return cursor + length <= string.length();
	}

	public boolean canRead() {
		return canRead(1);
	}

	public char peek() {
		return string.charAt(cursor);
	}

	public char read() {
		return string.charAt(cursor++);
	}

	public void skip() {
		cursor++;
	}

	public static boolean isAllowedNumber(char c) {
		return c >= '0' && c <= '9' || c == '.' || c == '-';
	}

	public static boolean isQuotedStringStart(char c) {
		return c == '"' || c == '\'';
	}

	/** Brigadier's rule for a bare word: letters, digits and _ - . + only. */
	public static boolean isAllowedInUnquotedString(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
				|| c == '_' || c == '-' || c == '.' || c == '+';
	}

	private String readNumber(String kind) throws CommandSyntaxException {
		int start = cursor;
		while (canRead() && isAllowedNumber(peek())) skip();
		if (start == cursor) throw BuiltInExceptions.error("Expected " + kind, this);
		return string.substring(start, cursor);
	}

	private CommandSyntaxException invalid(String kind, String text, int start) {
		cursor = start;
		return BuiltInExceptions.error("Invalid " + kind + " '" + text + "'", this);
	}

	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		String text = readNumber("integer");
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw invalid("integer", text, start);
		}
	}

	public long readLong() throws CommandSyntaxException {
		int start = cursor;
		String text = readNumber("long");
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw invalid("long", text, start);
		}
	}

	public double readDouble() throws CommandSyntaxException {
		int start = cursor;
		String text = readNumber("double");
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw invalid("double", text, start);
		}
	}

	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek())) skip();
		return string.substring(start, cursor);
	}

	public String readQuotedString() throws CommandSyntaxException {
		if (!canRead()) return "";
		char quote = peek();
		if (!isQuotedStringStart(quote)) throw BuiltInExceptions.error("Expected quote to start a string", this);
		skip();
		StringBuilder out = new StringBuilder();
		boolean escaped = false;
		while (canRead()) {
			char c = read();
			if (escaped) {
				if (c != quote && c != '\\') {
					cursor--;
					throw BuiltInExceptions.error("Invalid escape sequence '\\" + c + "' in quoted string", this);
				}
				out.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == quote) {
				return out.toString();
			} else {
				out.append(c);
			}
		}
		throw BuiltInExceptions.error("Unclosed quoted string", this);
	}

	public String readString() throws CommandSyntaxException {
		if (canRead() && isQuotedStringStart(peek())) return readQuotedString();
		return readUnquotedString();
	}
}
