/*
 * Game tests for office plot lists. Plots are defined next to an office position, and edits go
 * through OfficeSync.change as an OfficeEditPacket would carry them. The tests then check which
 * plots Claims lists there through plotsForSale, openAreas and listedAt. List state lives in the
 * per-level OfficeLists and the regions in the shared RegionStore, so finally removes every id the
 * test may have made and forgets the office.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.ClaimService;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.OfficeLists;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.network.OfficeEditPacket;
import com.tortavik.bsp_region_guard.network.OfficeSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * An office lists plots. These drive the edits through {@link OfficeSync#change}.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class OfficeListGameTests {

    /**
     * Template name used as is, because class-name prefixing is turned off.
     */
    private static final String EMPTY = "empty";

    /**
     * The region spans x to x+2 in x, so the offsets 1, 5, 9 and 13 give the separate spans 1–3,
     * 5–7, 9–11 and 13–15.
     */
    private static Region define(GameTestHelper h, String id, int x, RegionType type) {
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(x, 1, 1)), h.m_177449_(new BlockPos(x + 2, 4, 3))), type);
        RegionStore.get(h.m_177100_()).add(r);
        return r;
    }

    /** The ids of every entry an office lists, whatever list it came from. */
    private static Set<String> listed(ServerLevel level, BlockPos office, Set<String> mine) {
        // Union of the for-sale listings and the open areas at the office, cut down to the given
        // ids.
        ClaimService c = Claims.INSTANCE;
        Set<String> out = c.plotsForSale(level, office).stream()
                .map(ClaimService.Listing::id).collect(Collectors.toSet());
        c.openAreas(level, office).forEach(l -> out.add(l.id()));
        out.retainAll(mine); // other tests' plots must not leak into the picture
        return out;
    }

    /**
     * Returns the text change reports, which the checks read for wording such as "only the chosen"
     * or "Nothing to tick".
     */
    private static String edit(ServerLevel level, BlockPos office, String action, String a, String b) {
        return OfficeSync.change(level, new OfficeEditPacket(office, action, a, b));
    }

    @GameTest(m_177046_ = EMPTY)
    public void an_office_lists_ticked_plots_and_ticked_groups(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        RegionStore store = RegionStore.get(level);
        BlockPos office = h.m_177449_(new BlockPos(0, 2, 0));
        // Mutable, because a rename later adds its new id.
        Set<String> all = new HashSet<>(Set.of("ol_a", "ol_b", "ol_open", "ol_a2"));
        try {
            define(h, "ol_a", 1, RegionType.PLOT_FOR_SALE);
            define(h, "ol_b", 5, RegionType.PLOT_FOR_SALE);
            define(h, "ol_open", 9, RegionType.OPEN_FOR_BUYING);

            // An office that was never set up lists everything.
            h.m_246336_(listed(level, office, all).equals(Set.of("ol_a", "ol_b", "ol_open")),
                    "an office never set up lists everything");

            // One tick makes it a CHOICE, and the tick lists only that entry.
            String m = edit(level, office, "tick", "ol_a", "");
            // After one tick only ol_a is listed, even though ol_b and ol_open still exist.
            h.m_246336_(listed(level, office, all).equals(Set.of("ol_a")), "the first tick makes the office list only chosen plots: " + m);
            h.m_246336_(m.contains("only the chosen"), "and says so: " + m);

            // A group is the plot's sale-group flag, stored in lower case.
            edit(level, office, "set_group", "ol_b", "Market");
            // "Market" was set and "market" is stored, so tick_group below uses the lower-case
            // name.
            h.m_246336_("market".equals(store.get("ol_b").flag(Flags.SALE_GROUP)),
                    "the group is the plot's sale-group flag, lower case");
            edit(level, office, "tick_group", "market", "");
            h.m_246336_(listed(level, office, all).equals(Set.of("ol_a", "ol_b")), "a ticked group lists its plots");
            h.m_246336_(!Claims.INSTANCE.listedAt(level, office, "ol_open")
                            && Claims.INSTANCE.listedAt(level, office, "ol_b"),
                    "listedAt follows the same rule");

            // Another office is another choice.
            h.m_246336_(listed(level, office.m_122030_(40), all).size() == 3, "another office still lists everything");

            // A copy of a ticked plot is ticked as well.
            Region copy = define(h, "ol_a2", 13, RegionType.PLOT_FOR_SALE);
            // Tells OfficeLists that ol_a2 was copied from ol_a, so the office's tick carries over
            // to the copy.
            OfficeLists.get(level).copied("ol_a", copy.id());
            h.m_246336_(listed(level, office, all).contains("ol_a2"), "a copy of a ticked plot is ticked too");

            // A renamed plot stays ticked.
            RegionEdits.Result renamed = RegionEdits.rename(store, store.get("ol_a"), "ol renamed");
            all.add("ol_renamed");
            h.m_246336_(renamed.ok() && listed(level, office, all).contains("ol_renamed"),
                    "a renamed plot stays ticked: " + renamed.message());

            // Mode 0 lists every plot again.
            edit(level, office, "mode", "0", "");
            // Four ids: ol_renamed, ol_b, ol_open and ol_a2.
            h.m_246336_(listed(level, office, all).size() == 4, "EVERY PLOT lists everything again");

            // An office whose list is forgotten lists everything.
            edit(level, office, "mode", "1", "");
            // Mode 1 is set first, so everything being listed afterwards can only come from
            // forget.
            OfficeLists.get(level).forget(office);
            h.m_246336_(listed(level, office, all).size() == 4, "a forgotten (broken) office lists everything");

            // Group names are validated.
            h.m_246336_(edit(level, office, "new_group", "bad name!", "").startsWith("A group name"), "group names are checked");

            // A search that matches nothing ticks nothing.
            String none = edit(level, office, "tick_matching", "zzz_no_such_plot", "");
            // Because forget left no list, at(office) being null shows that a tick matching
            // nothing did not create one.
            h.m_246336_(none.startsWith("Nothing to tick") && OfficeLists.get(level).at(office) == null,
                    "an empty tick changes nothing: " + none);
            // Of the ids still present, only ol_b contains "ol_b", so this tick creates a choice
            // of that one plot.
            edit(level, office, "tick_matching", "ol_b", "");
            h.m_246336_(listed(level, office, all).equals(Set.of("ol_b")), "ticking by search ticks only what matches, and chooses");
        } finally {
            // Both ol_a and ol_renamed are listed, since the test may stop before or after the
            // rename.
            for (String id : List.of("ol_a", "ol_renamed", "ol_b", "ol_open", "ol_a2")) store.remove(id);
            OfficeLists.get(level).forget(office);
        }
        h.m_177412_();
    }
}
