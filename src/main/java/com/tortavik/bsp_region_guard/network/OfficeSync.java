/*
 * Lets an admin choose, for each Land Office block, which plots and sale groups that office lists,
 * and sends the resulting view back. An edit enters through apply, which checks that the player
 * may edit and that the office block still stands. Then change updates OfficeLists, or a plot's
 * sale-group flag in RegionStore, and state builds the reply from both stores once the change is
 * made. Only regions that pass sellable are ever ticked, grouped or shown. Breaking an office
 * block drops its record, so its choices do not outlive the block.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.OfficeLists;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Choosing a Land Office's plots, server side. The choices go into
 * {@link OfficeLists}; the plots themselves are ordinary regions.
 */
@Mod.EventBusSubscriber(modid = "bsp_region_guard")
public final class OfficeSync {

    /**
     * Compared with a block's registry key, both here and when a block is broken, so a Land Office
     * is recognised by its block type alone.
     */
    public static final ResourceLocation LAND_OFFICE = BspCore.LAND_OFFICE_BLOCK;

    private OfficeSync() {
    }

    /** Whether a Land Office stands at a position. */
    public static boolean isOffice(Level level, BlockPos pos) {
        return LAND_OFFICE.equals(ForgeRegistries.BLOCKS.getKey(
                level.m_8055_(pos).m_60734_()));
    }

    /** Sends an office's current choices to a player. */
    public static void open(ServerPlayer player, BlockPos office) {
        // Goes through apply, so viewing an office needs the same admin and office checks as
        // editing it, and the player gets the same state packet back.
        apply(player, OfficeEditPacket.open(office));
    }

    /**
     * Every office edit comes in here; both checks run before any change, so a refused request
     * leaves the stores untouched and the player gets only the message.
     */
    static void apply(ServerPlayer player, OfficeEditPacket message) {
        if (!RegionSync.mayEdit(player)) {
            player.m_5661_(
                    Component.m_237113_("Only admins can choose a Land Office's plots."), true);
            return;
        }
        ServerLevel level = player.m_284548_();
        // The block may have been broken since the screen opened; checking here keeps a stale
        // screen from writing lists for a position with no office.
        if (!isOffice(level, message.office())) {
            player.m_5661_(
                    Component.m_237113_("There is no Land Office there any more."), true);
            return;
        }

        String notice = change(level, message);
        // Built after change, so the reply shows the result of the edit and carries its notice.
        RegionNetwork.sendTo(player, state(level, message.office(), notice));
    }

    /** Makes a choice change and returns what the player should be told. */
    public static String change(ServerLevel level, OfficeEditPacket message) {
        OfficeLists lists = OfficeLists.get(level);
        RegionStore store = RegionStore.get(level);
        // A null here means this office has no record, which is treated below as an office that
        // lists every plot.
        OfficeLists.Office office = lists.at(message.office());

        // Ticking anything while the office lists every plot switches it to
        // listing only the chosen plots and groups.
        boolean presentedAll = office == null || !office.chosenOnly;
        boolean ticking = message.action().equals("tick")
                || message.action().equals("tick_matching")
                || message.action().equals("tick_group");
        // toTick never returns anything for tick_group, so group ticks are checked separately
        // below, by whether the normalised name is empty.
        if (ticking && toTick(store, message).isEmpty()
                && !message.action().equals("tick_group")) {
            return "Nothing to tick: no plot for sale matches.";
        }
        if (ticking && message.action().equals("tick_group")
                && OfficeLists.normal(message.a()).isEmpty()) {
            return "Nothing to tick.";
        }
        // The mode is switched first and then change is called again; when lists.at then finds the
        // office edited here, the second call reaches the switch and adds the plot or group. The
        // tick branches return an empty string, so the usual reply is the switching notice. For
        // example, ticking plot a on an office with no record sets chosenOnly, adds a, and reports
        // that the office now lists only the chosen plots.
        if (presentedAll && ticking) {
            lists.edit(message.office()).chosenOnly = true;
            String granted = change(level, message);
            return granted.isEmpty()
                    ? "This office now lists only the chosen plots and groups." : granted;
        }

        switch (message.action()) {
            case "mode" -> {
                // Only the exact string 1 picks chosen-only mode; any other value, the empty
                // string included, sets the office back to listing every plot.
                boolean chosenOnly = "1".equals(message.a());
                lists.edit(message.office()).chosenOnly = chosenOnly;
                return chosenOnly
                        ? "This office lists only the chosen plots and groups."
                        : "This office lists every plot in the world.";
            }
            case "tick", "tick_matching" -> {
                // toTick is worked out again here, because the earlier check only decided whether
                // its list was empty.
                lists.edit(message.office()).plots.addAll(toTick(store, message));
            }
            // Plot ids are removed exactly as sent, without the normalising applied to group
            // names.
            case "untick" -> lists.edit(message.office()).plots.remove(message.a());
            case "tick_group" -> {
                String group = OfficeLists.normal(message.a());
                lists.edit(message.office()).groups.add(group);
            }
            case "untick_group" -> {
                String group = OfficeLists.normal(message.a());
                lists.edit(message.office()).groups.remove(group);
            }
            case "new_group" -> {
                String group = OfficeLists.normal(message.a());
                // For example, north-row passes, while a 33-character name or one with a space or
                // a dot is refused before any group is made.
                if (group.isEmpty() || !group.matches("[a-z0-9_-]{1,32}")) {
                    return "A group name is 1 to 32 letters, digits, - or _.";
                }
                lists.makeGroup(group);
                return "Group " + group + " made. Put plots in it on the PLOTS tab.";
            }
            case "set_group" -> {
                Region plot = store.get(message.a());
                // A plot that was deleted, has lost its bounds or is no longer of a sale type is
                // refused, so only plots that can be listed get a sale group.
                if (!sellable(plot)) {
                    return "That plot is no longer for sale.";
                }
                String group = OfficeLists.normal(message.b());
                // The office's state packet carries a plot's group in at most 64 characters.
                if (group.length() > 64) {
                    return "A group name is at most 64 characters.";
                }
                // An empty group clears the flag by setting it to null instead of storing an empty
                // name.
                plot.setFlag(Flags.SALE_GROUP, group.isEmpty() ? null : group);
                store.touch(plot);
                // A group is recorded as made only when a name is given, so clearing a plot's
                // group never makes an empty group.
                if (!group.isEmpty()) {
                    lists.makeGroup(group);
                }
                return group.isEmpty()
                        ? plot.id() + " is in no group."
                        : plot.id() + " is in group " + group + ".";
            }
            // Both lists are cleared, but chosenOnly is left as it was.
            case "clear" -> {
                OfficeLists.Office chosen = lists.edit(message.office());
                chosen.plots.clear();
                chosen.groups.clear();
                return "Nothing is chosen.";
            }
            // Unknown actions change nothing and give an empty notice.
            default -> { }
        }
        return "";
    }

    /** The plots a tick adds, and they are the only ones it can. */
    static List<String> toTick(RegionStore store, OfficeEditPacket message) {
        List<String> plots = new ArrayList<>();
        if (message.action().equals("tick")) {
            // store.get may return null for an unknown id; sellable turns that into a skip.
            if (sellable(store.get(message.a()))) {
                plots.add(message.a());
            }
        } else if (message.action().equals("tick_matching")) {
            // Scans every region and keeps the sellable ones that OfficeLists.matches accepts,
            // given their id, name and group and the text in a.
            for (Region region : store.all()) {
                if (sellable(region)
                        && OfficeLists.matches(region.id(), region.name(),
                                OfficeLists.group(region), message.a())) {
                    plots.add(region.id());
                }
            }
        }
        return plots;
    }

    /** Only something actually for sale is written down to be sold. */
    static boolean sellable(Region region) {
        // Bounds are required because state reads the corners of every sellable region, so a
        // region of either sale type without bounds is left out everywhere.
        return region != null
                && region.bounds() != null
                && (region.type() == RegionType.PLOT_FOR_SALE
                        || region.type() == RegionType.OPEN_FOR_BUYING);
    }

    static OfficeStatePacket state(ServerLevel level, BlockPos office, String notice) {
        OfficeLists lists = OfficeLists.get(level);
        OfficeLists.Office chosen = lists.at(office);

        // Every plot for sale, and every group that is made, used by a plot or chosen.
        List<OfficeStatePacket.Plot> plots = new ArrayList<>();
        // A TreeSet keeps the group names sorted and free of duplicates, whichever source adds
        // them.
        Set<String> groups = new TreeSet<>(lists.madeGroups());
        for (Region region : RegionStore.get(level).all()) {
            if (sellable(region)) {
                String group = OfficeLists.group(region);
                if (!group.isEmpty()) {
                    groups.add(group);
                }
                Cuboid b = region.bounds();
                plots.add(new OfficeStatePacket.Plot(region.id(), region.name(),
                        b.minX(), b.minZ(), b.maxX(), b.maxZ(),
                        region.type() == RegionType.OPEN_FOR_BUYING, group));
            }
        }
        // Sorted by id.
        plots.sort((left, right) -> left.id().compareTo(right.id()));
        if (chosen != null) {
            // Chosen groups are added so that a chosen group still shows when no plot uses it and
            // it is not among the made groups.
            groups.addAll(chosen.groups);
        }

        // The chosen sets are copied into new lists, so the packet does not share the office's
        // collections; with no record, the office reports every-plot mode and empty choices.
        return new OfficeStatePacket(office,
                level.m_46472_().m_135782_().toString(),
                chosen != null && chosen.chosenOnly,
                chosen == null ? List.of() : new ArrayList<>(chosen.plots),
                chosen == null ? List.of() : new ArrayList<>(chosen.groups),
                plots, new ArrayList<>(groups),
                notice);
    }

    /** A broken office takes its choices with it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // LOWEST priority lets other handlers cancel the break first; a cancelled break leaves the
        // block standing, so its choices are kept.
        if (event.isCanceled()) {
            return;
        }
        // The broken state's block is checked, and OfficeLists.get needs a ServerLevel, so breaks
        // in any other level are ignored.
        if (event.getLevel() instanceof ServerLevel level
                && LAND_OFFICE.equals(ForgeRegistries.BLOCKS.getKey(
                        event.getState().m_60734_()))) {
            OfficeLists.get(level).forget(event.getPos());
        }
    }
}
