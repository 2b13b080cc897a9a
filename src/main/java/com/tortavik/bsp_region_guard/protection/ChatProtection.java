package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.region.RegionQuery;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Commands and chat gated by where the player stands: blocked-cmds and allowed-cmds for
 * commands, send-chat for the sender and receive-chat for each listener.
 */
public final class ChatProtection {
    private ChatProtection() {}

    public static void onCommand(CommandEvent event) {
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer player)
                || RegionQuery.bypasses(player)) return;
        ServerLevel level = player.m_284548_();
        BlockPos at = player.m_20183_();
        // The command's name is its first word, e.g. "home" for "/home set".
        String name = event.getParseResults().getReader().getString().trim().split(" ")[0];
        if (name.startsWith("/")) name = name.substring(1);
        Set<String> allowed = RegionQuery.value(level, at, Flags.ALLOWED_CMDS);
        if (listed(RegionQuery.value(level, at, Flags.BLOCKED_CMDS), name)
                || allowed != null && !listed(allowed, name)) {
            event.setCanceled(true);
            Protection.tell(player, level, at, "You can't use /" + name + " here.");
        }
    }

    /** Entries may be written with or without the slash. */
    private static boolean listed(@Nullable Set<String> commands, String name) {
        return commands != null && commands.stream().anyMatch(c -> (c.startsWith("/") ? c.substring(1) : c).equalsIgnoreCase(name));
    }

    public static void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        if (!Protection.checkPlayer(sender.m_284548_(), sender.m_20183_(), Flags.SEND_CHAT, sender)) {
            event.setCanceled(true);
            return;
        }
        List<ServerPlayer> players = sender.f_8924_.m_6846_().m_11314_();
        if (players.stream().allMatch(ChatProtection::hears)) return;
        // A broadcast cannot leave anyone out, so the line goes to each listener who hears it.
        event.setCanceled(true);
        Component line = Component.m_237113_("<" + sender.m_36316_().getName() + "> " + event.getRawText());
        for (ServerPlayer p : players) {
            if (hears(p)) p.m_213846_(line);
        }
    }

    private static boolean hears(ServerPlayer player) {
        return Protection.mayPlayer(player.m_284548_(), player.m_20183_(), Flags.RECEIVE_CHAT, player);
    }
}
