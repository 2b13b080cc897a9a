// Stand-in for Minecraft's GameProfileArgument: player names or @a/@p/@s, resolved to profiles from the online players and the profile cache.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
	private static final SimpleCommandExceptionType UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.m_237113_("Unknown player"));
	private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(Component.m_237113_("No player was found"));

	/** What was typed, resolved when the command runs. */
	@FunctionalInterface
	public interface Result {
		Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
	}

	public static GameProfileArgument m_94584_() {
		return new GameProfileArgument();
	}

	public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, Result.class).getNames(context.getSource());
	}

	@Override
	public Result parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && reader.peek() != ' ') reader.skip();
		String text = reader.getString().substring(start, reader.getCursor());
		if (text.isEmpty()) throw BuiltInExceptions.error("Expected a player name or selector", reader);
		return switch (text) {
			case "@a" -> src -> profiles(players(src));
			case "@s" -> src -> {
				if (src.entity instanceof ServerPlayer p) return List.of(p.m_36316_());
				throw NO_PLAYER.create();
			};
			case "@p" -> src -> profiles(players(src).stream().min(Comparator.comparingDouble(p -> {
				double dx = p.m_20185_() - src.x, dy = p.m_20186_() - src.y, dz = p.m_20189_() - src.z;
				return dx * dx + dy * dy + dz * dz;
			})).stream().toList());
			default -> {
				// Only the exact texts @a, @p and @s are selectors in this stub, so @r and any
				// selector with bracketed arguments, such as @a[limit=1], reach this branch and
				// fail as an unknown selector type, unlike Minecraft, whose selector parser
				// accepts them.
				if (text.startsWith("@")) {
					reader.setCursor(start);
					throw BuiltInExceptions.error("Unknown selector type '" + text + "'", reader);
				}
				yield src -> {
					ServerPlayer online = src.server.m_6846_().m_11255_(text);
					if (online != null) return List.of(online.m_36316_());
					return List.of(src.server.m_129927_().m_10996_(text).orElseThrow(UNKNOWN_PLAYER::create));
				};
			}
		};
	}

	private static List<ServerPlayer> players(CommandSourceStack src) {
		return src.server.m_6846_().m_11314_();
	}

	private static Collection<GameProfile> profiles(List<ServerPlayer> players) throws CommandSyntaxException {
		if (players.isEmpty()) throw NO_PLAYER.create();
		List<GameProfile> out = new ArrayList<>();
		for (ServerPlayer p : players) out.add(p.m_36316_());
		return out;
	}

	/** Online players' names and the three selectors. */
	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		List<String> names = new ArrayList<>(List.of("@a", "@p", "@s"));
		if (context.getSource() instanceof CommandSourceStack src && src.server != null) {
			for (ServerPlayer p : players(src)) names.add(p.m_36316_().getName());
		}
		return SharedSuggestionProvider.m_82970_(names, builder);
	}
}
