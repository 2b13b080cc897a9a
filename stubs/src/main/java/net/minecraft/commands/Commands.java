// Stand-in for Minecraft's Commands: builds literal and argument nodes, and holds the server's dispatcher that runs typed lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class Commands {
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	/**
	 * Runs a typed line (a leading / is dropped) as the game does: parsed, posted as a CommandEvent (cancelled: not run,
	 * 0), then executed; a syntax error goes back to the source as a failure, giving 0.
	 */
	public int run(CommandSourceStack source, String line) {
		ParseResults<CommandSourceStack> parse = dispatcher.parse(line.startsWith("/") ? line.substring(1) : line, source);
		if (MinecraftForge.EVENT_BUS.post(new CommandEvent(parse))) return 0;
		try {
			return dispatcher.execute(parse);
		} catch (CommandSyntaxException e) {
			source.m_81352_(Component.m_237113_(e.getMessage()));
			return 0;
		}
	}
}
