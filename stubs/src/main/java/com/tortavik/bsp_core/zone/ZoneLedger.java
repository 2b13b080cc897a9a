// Stand-in for BSP-Core's ZoneLedger: a server's zones (centre, reach, blocked rule types), in memory.
package com.tortavik.bsp_core.zone;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;

public final class ZoneLedger {
    private static final Map<MinecraftServer, ZoneLedger> BY_SERVER = new WeakHashMap<>();

    /** reach: blocks from the centre toward -x, +x, -y, +y, -z, +z. */
    public record Zone(GlobalPos centre, int[] reach, Set<String> rules) {
        public boolean covers(GlobalPos at) {
            BlockPos c = centre.m_122646_(), p = at.m_122646_();
            return centre.m_122640_().equals(at.m_122640_())
                    && within(p.m_123341_() - c.m_123341_(), reach[0], reach[1])
                    && within(p.m_123342_() - c.m_123342_(), reach[2], reach[3])
                    && within(p.m_123343_() - c.m_123343_(), reach[4], reach[5]);
        }

        private static boolean within(int d, int minus, int plus) {
            return d >= -minus && d <= plus;
        }
    }

    public final Map<GlobalPos, Zone> zones = new LinkedHashMap<>();

    public static synchronized ZoneLedger get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new ZoneLedger());
    }

    public void put(GlobalPos centre, int[] reach, Set<String> rules) {
        zones.put(centre, new Zone(centre, reach.clone(), Set.copyOf(rules)));
    }

    public void remove(GlobalPos centre) {
        zones.remove(centre);
    }
}
