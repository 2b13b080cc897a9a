// Stand-in for Minecraft's BlockPosArgument: three block coordinates, each absolute or ~relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/**
 * Unlike Minecraft's, this stub has no ^ local coordinates, which Minecraft's reads as offsets
 * along the source's facing.
 */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
	/** One axis: a whole number, or an offset from the source when relative. */
	public record Coord(boolean relative, double value) {
		int resolve(double origin) {
			return (int) Math.floor(relative ? origin + value : value);
		}
	}

	public record Coordinates(Coord x, Coord y, Coord z) {
		public BlockPos resolve(CommandSourceStack source) {
			return new BlockPos(x.resolve(source.x), y.resolve(source.y), z.resolve(source.z));
		}
	}

	public static BlockPosArgument m_118239_() {
		return new BlockPosArgument();
	}

	public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
		return context.getArgument(name, Coordinates.class).resolve(context.getSource());
	}

	@Override
	public Coordinates parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		Coord x = coord(reader);
		separator(reader, start);
		Coord y = coord(reader);
		separator(reader, start);
		return new Coordinates(x, y, coord(reader));
	}

	private static void separator(StringReader reader, int start) throws CommandSyntaxException {
		if (!reader.canRead() || reader.peek() != ' ') {
			reader.setCursor(start);
			throw BuiltInExceptions.error("Incomplete (expected 3 coordinates)", reader);
		}
		reader.skip();
	}

	private static Coord coord(StringReader reader) throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '~') {
			reader.skip();
			return new Coord(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0);
		}
		return new Coord(false, reader.readInt());
	}
}
