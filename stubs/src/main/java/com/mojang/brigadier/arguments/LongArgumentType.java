// Stand-in for Brigadier's LongArgumentType: a long number with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
	private final long min;

	private LongArgumentType(long min) {
		this.min = min;
	}

	/**
	 * Only a lower bound exists here, while Brigadier's type also takes and checks a maximum.
	 */
	public static LongArgumentType longArg(long min) {
		return new LongArgumentType(min);
	}

	public static long getLong(CommandContext<?> context, String name) {
		return context.getArgument(name, long.class);
	}

	@Override
	public Long parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		long value = reader.readLong();
		if (value < min) throw BuiltInExceptions.tooLow("Long", min, value, reader, start);
		return value;
	}
}
