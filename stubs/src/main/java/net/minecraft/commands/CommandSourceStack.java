// Stand-in for Minecraft's CommandSourceStack: who runs a command (player, entity or console), where, and with what permission; replies are recorded.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
	public final MinecraftServer server;
	public final ServerLevel level;
	@Nullable
	public final Entity entity;
	public final double x, y, z;
	public final int permission;
	private final boolean silent;

	public CommandSourceStack(MinecraftServer server, ServerLevel level, @Nullable Entity entity, double x, double y, double z,
							  int permission, boolean silent) {
		this.server = server;
		this.level = level;
		this.entity = entity;
		this.x = x;
		this.y = y;
		this.z = z;
		this.permission = permission;
		this.silent = silent;
	}

	/** An entity's source: its level and position; a player's permission is its own (0 to 4), other entities' 0. */
	public static CommandSourceStack of(Entity entity) {
		ServerLevel level = entity.m_9236_() instanceof ServerLevel l ? l : null;
		int permission = 0;
		if (entity instanceof ServerPlayer p) {
			for (int n = 4; n > 0 && permission == 0; n--) if (p.m_20310_(n)) permission = n;
		}
		return new CommandSourceStack(level == null ? null : level.m_7654_(), level, entity,
				entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), permission, false);
	}

	public ServerLevel m_81372_() {
		return level;
	}

	@Nullable
	public Entity m_81373_() {
		return entity;
	}

	public MinecraftServer m_81377_() {
		return server;
	}

	public boolean m_6761_(int level) {
		return permission >= level;
	}

	/** Inferred: the same source with its replies suppressed. */
	public CommandSourceStack m_81324_() {
		return new CommandSourceStack(server, level, entity, x, y, z, permission, true);
	}

	/** A success reply; the flag (tell other operators too) is not acted on here. */
	public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
		if (!silent) reply(message.get());
	}

	public void m_81352_(Component message) {
		if (!silent) reply(message);
	}

	/** A player is sent the text as a system message ({@code chat: ...}); the console prints it; other entities drop it. */
	private void reply(Component message) {
		if (entity instanceof ServerPlayer p) p.m_213846_(message);
		else if (entity == null) System.out.println("[console] " + message.getString());
	}
}
