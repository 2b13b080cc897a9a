/*
 * Serves the region screen on the server: it builds region summaries and per-region detail maps,
 * sends them to clients as packets, and turns the screen's action packets into edits. handle
 * checks edit rights, then apply routes each action: the read-only remote view first, then
 * screen-level actions, then per-region edits through edit. After every edit the list and the
 * detail are sent again, so the screen follows the region. Other code calls broadcast, which only
 * marks a dimension; onServerTick later resends lists to everyone there, so many changes in one
 * tick cost one push. The static lastFailed flag carries an edit's outcome from edit back to
 * handle within a single call.
 */
package com.tortavik.bsp_region_guard.network;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.claim.ClaimWipe;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.claim.Prices;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.registry.ModItems;
import com.tortavik.bsp_region_guard.selection.Selections;
import com.tortavik.bsp_region_guard.storage.RegionMirror;
import com.tortavik.bsp_region_guard.trigger.Trigger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the region screen: building lists and details, pushing them to clients,
 * and applying region commands delivered through {@link RegionActionPacket}.
 */
public final class RegionSync {

    /**
     * All members are static, so the class is never instantiated.
     */
    private RegionSync() {
    }

    /** Operators and BSP Core admins may edit regions; other viewers see a message instead. */
    public static boolean mayEdit(ServerPlayer player) {
        return player.m_20310_(2) || BspCore.isAdmin(player);
    }

    public static void open(ServerPlayer player) {
        // A plain open counts as a fresh screen open, so it also drops any remote view the player
        // had.
        open(player, true);
    }

    /**
     * @param screen true when the screen is about to open; false for a refresh that leaves the
     *               player where they are
     */
    static void open(ServerPlayer player, boolean screen) {
        // A fresh open leaves any remote view.
        if (screen) RemoteViews.clear(player);
        // This check runs after the remote view is cleared, so a refused player still loses that
        // view.
        if (!mayEdit(player)) {
            player.m_5661_(Component.m_237113_(
                    "Only operators and BSP Core admins can open the region screen."), true);
            return;
        }

        ServerLevel level = player.m_284548_();
        RegionStore store = RegionStore.get(level);

        // The first non-global region containing the player's position is preselected, in the
        // order store.at returns them.
        String select = null;
        for (Region r : store.at(player.m_20183_())) {
            if (!r.isGlobal()) {
                select = r.id();
                break;
            }
        }
        // Otherwise the store's first region is used; an empty store leaves select null, so only
        // the list is sent and no detail.
        if (select == null && store.size() > 0) {
            select = store.all().iterator().next().id();
        }

        sendList(player, select, screen);
        if (select != null) sendDetail(player, store.get(select));

        // The later resend is only scheduled for a fresh open while shared storage is active; a
        // refresh never schedules it.
        if (screen && RegionMirror.active() != null) {
            // Resend the list once the network refresh completes.
            String keep = select;
            EdgeLinks.refresh(() -> {
                // The callback runs some time later, so it checks the player again and skips
                // anyone who has since switched to a remote view, whose list would otherwise be
                // replaced with local regions.
                if (!player.m_9232_() && RemoteViews.of(player) == null) {
                    sendList(player, keep, false);
                }
            });
        }
    }

    /**
     * Summaries of the regions a player may see: editors see all, others the regions they
     * belong to and plots for sale.
     */
    public static List<RegionListPacket.Summary> listFor(ServerPlayer player) {
        RegionStore store = RegionStore.get(player.m_284548_());
        boolean all = mayEdit(player);

        List<RegionListPacket.Summary> list = new ArrayList<>();
        for (Region r : store.all()) {
            // Editors see every region; everyone else sees the regions they are a member of plus
            // both kinds of plot for sale, so a player who belongs to nothing sees only plots for
            // sale.
            boolean visible = all || r.isMember(player.m_20148_())
                    || r.type() == RegionType.PLOT_FOR_SALE
                    || r.type() == RegionType.OPEN_FOR_BUYING;
            if (!visible) continue;
            // Plots for sale carry their look and price line in the list itself.
            boolean forSale = r.type() == RegionType.PLOT_FOR_SALE
                    || r.type() == RegionType.OPEN_FOR_BUYING;
            // Regions not for sale get a null look and an empty price line, never null text.
            list.add(new RegionListPacket.Summary(r.id(), r.name(),
                    r.type().key(), r.priority(), r.parentId(), r.bounds(),
                    r.owners().size(), r.members().size(), r.flags().size(),
                    forSale ? PlotLook.of(r) : null, forSale ? priceLine(r) : ""));
        }
        return list;
    }

    /**
     * What a plot costs, in words for the screen: an open plot shows its rate per block,
     * any other plot its flat price.
     */
    static String priceLine(Region r) {
        String tier = Prices.tier(r);
        // An open plot's text is its per-block cost followed by " a block"; every other type,
        // including PLOT_FOR_SALE, shows the flat price.
        if (r.type() == RegionType.OPEN_FOR_BUYING) {
            return Prices.text(tier, ClaimData.costPerBlock(r)) + " a block";
        }
        return Prices.text(tier, ClaimData.price(r));
    }

    public static void sendList(ServerPlayer player, @Nullable String select, boolean open) {
        // When opening, any remote view is ignored, because open has just cleared it; a refresh
        // goes to the remote list while a view is active.
        RemoteViews.View view = open ? null : RemoteViews.of(player);
        if (view != null) {
            sendRemoteList(player, view, select);
            return;
        }
        // Only those who can edit get the list of other servers.
        List<String> servers = mayEdit(player) ? RemoteViews.servers() : List.of();
        RegionNetwork.sendTo(player, new RegionListPacket(player.m_284548_().m_46472_().m_135782_(),
                listFor(player), select, open, "", servers, mayEdit(player)));
    }

    /** Another server's regions, sent through as seen there, and marked read-only. */
    static void sendRemoteList(ServerPlayer player, RemoteViews.View view, @Nullable String select) {
        List<RegionListPacket.Summary> list = new ArrayList<>();
        // Remote summaries use the shorter constructor, so they carry no plot look or price line
        // even for plots for sale.
        for (Region r : view.regions().values()) {
            list.add(new RegionListPacket.Summary(r.id(), r.name(), r.type().key(), r.priority(),
                    r.parentId(), r.bounds(), r.owners().size(), r.members().size(), r.flags().size()));
        }
        RegionNetwork.sendTo(player, new RegionListPacket(player.m_284548_().m_46472_().m_135782_(),
                list, select, false, view.server(), RemoteViews.servers(), true));
    }

    // ---- Push updates to open screens --------------------------------------------------

    /** Dimensions whose live regions have changed since the last broadcast. */
    private static final Set<ResourceKey<Level>> CHANGED = ConcurrentHashMap.newKeySet();
    /** Set when the last edit failed; see {@link #handle}. */
    private static boolean lastFailed;

    /** Call after saving any change, so other screens in the same dimension refresh. */
    public static void broadcast(RegionStore store) {
        // Only marks the dimension; the set is concurrent, so marking from any thread is cheap and
        // duplicates collapse.
        CHANGED.add(store.dimension());
    }

    /**
     * Rebroadcast changed dimensions once per tick. Batching matters: an edit may do several
     * things that each want to broadcast.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does the work, so each tick sends at most once per changed dimension.
        if (event.phase != TickEvent.Phase.END || CHANGED.isEmpty()) return;
        // The loop runs over a copy and removes each key before sending, so a dimension marked
        // again during the sends stays in the set for the next tick.
        for (ResourceKey<Level> dimension : List.copyOf(CHANGED)) {
            CHANGED.remove(dimension);
            // A dimension whose level cannot be found is dropped without sending.
            ServerLevel level = event.getServer().m_129880_(dimension);
            if (level == null) continue;
            // Each player gets a refresh with no selection and open false; players in a remote
            // view get that server's list through sendList instead.
            for (ServerPlayer p : level.m_6907_()) sendList(p, null, false);
        }
    }

    /** Send the region list and the player's selection when a player joins. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // On login the player receives both the region list and their current selection.
        if (event.getEntity() instanceof ServerPlayer p) {
            sendList(p, null, false);
            Selections.sync(p);
        }
    }

    /** Keeps the client's region list current while a player travels. */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sendList(p, null, false);
    }

    /** And after respawning. */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sendList(p, null, false);
    }

    /** A type-data value as text: numbers plainly, anything else in its tag form. */
    public static String dataText(Tag tag) {
        // A numeric tag is shown as its number's toString, so an int tag holding 5 gives "5";
        // every other tag uses its text form.
        return tag instanceof NumericTag n ? n.m_8103_().toString() : tag.m_7916_();
    }

    public static void sendDetail(ServerPlayer player, @Nullable Region r) {
        // The local form: inherited flags are read from the local store.
        sendDetail(player, r, null);
    }

    /**
     * @param remote the region's home server's view when it lives elsewhere; inherited flags
     *               are then read there rather than from the local store
     */
    static void sendDetail(ServerPlayer player, @Nullable Region r, @Nullable RemoteViews.View remote) {
        // A null region sends nothing, so callers can pass a store lookup straight through.
        if (r == null) return;

        // Own flags plus, for children, the flags they inherit.
        RegionStore store = RegionStore.get(player.m_284548_());
        Map<String, String> flags = new LinkedHashMap<>();
        // Own flags are keyed by flag name and formatted by the flag; the LinkedHashMap keeps the
        // order the region returns them in.
        for (Map.Entry<Flag<?>, Object> e : r.flags().entrySet()) {
            flags.put(e.getKey().name(), format(e.getKey(), e.getValue()));
        }
        Map<String, String> inherited = new LinkedHashMap<>();
        // Inherited values are gathered only for regions with a parent, and only for flags the
        // region does not set, so a flag appears in at most one of the two maps.
        if (r.parentId() != null) {
            for (Flag<?> f : FlagRegistry.all()) {
                if (r.flag(f) == null) {
                    // Locally the effective value comes from RegionQuery; for a remote region the
                    // parents are walked in the remote view.
                    Object v = remote == null ? RegionQuery.effective(store, r, f)
                            : inheritedThere(remote, r, f);
                    if (v != null) inherited.put(f.name(), format(f, v));
                }
            }
        }

        // Type settings, one line per value, so the screen can show and edit them directly.
        // The fill weights and the spawn position are left out here.
        Map<String, String> data = new LinkedHashMap<>();
        // Every type-data key becomes one text line through dataText, except the two skipped here.
        for (String key : r.typeData().m_128431_()) {
            if (key.equals("fill") || key.equals("mineSpawn")) continue;
            data.put(key, dataText(r.typeData().m_128423_(key)));
        }
        // The per-person lists are sent as their own structured lines instead.
        data.remove("ownerFlags");
        // The per-person list lines are added only when the region has such lists; the last
        // argument tells ownerFlagData whether the local store may be consulted.
        if (OwnerFlags.hasLists(r)) {
            ownerFlagData(store, r, data, remote == null);
        }

        // The region's triggers, one line each, at most twenty.
        List<Trigger> triggers = Trigger.of(r.typeData());
        // Triggers are numbered from 1 as trigger.1 to trigger.20; a region with 25 triggers shows
        // only the first 20.
        for (int i = 0; i < triggers.size() && i < 20; i++) {
            data.put("trigger." + (i + 1), triggers.get(i).describe());
        }
        data.remove("triggers");

        // Mine detail is added for MINE regions and for any region whose type data has a fill, and
        // never for remote regions.
        if (remote == null && (r.type() == RegionType.MINE || r.typeData().m_128441_("fill"))) {
            mineDetail(store, r, data);
        }
        // The tier decides what the screen calls the price.
        if (!r.isGlobal() && remote == null) {
            // With no tier the screen calls the price "pieces".
            String tier = Prices.tier(r);
            data.put("currency", tier == null ? "pieces" : tier);
            // The coin tier names go along only when coin pricing is on, comma-joined.
            if (Prices.coins()) data.put("coinTiers", String.join(",", BspCore.coinTiers()));
        }

        // The world's border config, for the global region only.
        if (r.isGlobal() && remote == null) borderData(player.m_284548_(), data);

        // A remote region belongs to another server and is read-only here.
        if (remote != null) data.put("remote", remote.server());

        // Owners and members are sent with display names resolved through people; ranks are copied
        // into a new list.
        RegionNetwork.sendTo(player, new RegionDetailPacket(
                r.id(), r.name(), r.type().key(), r.priority(), r.parentId(), r.bounds(),
                people(player, r.owners()), people(player, r.members()), new ArrayList<>(r.ranks()),
                flags, inherited, LuckPermsBridge.groupNames(), r.version(), r.updatedAt(), data));
    }

    /**
     * The per-person lists' page: the player flag names, which ones the owner may not set for
     * members, the lists' own values, and what the parent already says.
     */
    static void ownerFlagData(RegionStore store, Region r, Map<String, String> data, boolean local) {
        // Builds the comma-joined lines the per-person list page reads; every value goes into data
        // under a "lists." key except buyerFlags.
        List<String> names = new ArrayList<>();
        List<String> locked = new ArrayList<>();
        Map<String, String> ownersUp = new LinkedHashMap<>();
        Map<String, String> membersUp = new LinkedHashMap<>();
        // The parent is only looked up locally, so a remote region gets no locked names, no
        // inherited values and no buyerFlags line.
        Region parent = local ? store.parentOf(r) : null;

        for (StateFlag f : OwnerFlags.playerFlags()) {
            names.add(f.name());
            // A flag is listed as locked when the owner may not set it for members of this region.
            if (local && !OwnerFlags.ownerMaySetForMembers(store, r, f)) locked.add(f.name());
            if (parent != null) {
                State o = OwnerFlags.inherited(store, parent, "owners", f);
                State m = OwnerFlags.inherited(store, parent, "members", f);
                // Inherited states are sent as their enum constant names in lower case, and only
                // when the parent's lists give one.
                if (o != null) ownersUp.put(f.name(), o.name().toLowerCase());
                if (m != null) membersUp.put(f.name(), m.name().toLowerCase());
            }
        }
        // Names go in the order OwnerFlags.playerFlags returns them, so the screen can line them
        // up with the values.
        data.put("lists.flags", String.join(",", names));
        data.put("lists.locked", String.join(",", locked));
        data.put("lists.owners", joinValues(OwnerFlags.values(r, "owners")));
        data.put("lists.members", joinValues(OwnerFlags.values(r, "members")));
        data.put("lists.memberSet", joinValues(OwnerFlags.values(r, "memberSet")));
        data.put("lists.owners.inherited", joinValues(ownersUp));
        data.put("lists.members.inherited", joinValues(membersUp));
        if (local) {
            data.put("buyerFlags", String.join(",", ClaimFlags.allowedFor(store, r)));
        }
    }

    /** key=value pairs joined by commas for the screen's data map. */
    private static String joinValues(Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        // A comma is added before every pair except the first, so {build=allow, use=deny} becomes
        // "build=allow,use=deny" and an empty map becomes "".
        values.forEach((k, v) -> out.append(out.length() == 0 ? "" : ",")
                .append(k).append('=').append(v));
        return out.toString();
    }

    /**
     * A mine's detail for the screen: the fill as block=weight joined by ";", the time to the
     * next reset, whether a spawn and a shell exist, and the back warp.
     */
    public static void mineDetail(RegionStore store, Region r, Map<String, String> data) {
        StringBuilder fill = new StringBuilder();
        for (MineData.Entry e : MineData.fill(r)) {
            // Entries are joined with ";", for example "stone=60;dirt=40"; a region without fill
            // entries gets an empty string.
            fill.append(fill.length() == 0 ? "" : ";").append(e.block()).append('=').append(e.weight());
        }
        data.put("fill", fill.toString());
        if (r.type() == RegionType.MINE) {
            // Only a real MINE region has a reset timer; other regions with a fill get no
            // secondsToReset line.
            data.put("secondsToReset", String.valueOf(Mines.secondsToReset(r)));
        }
        data.put("hasSpawn", String.valueOf(MineData.spawn(r) != null));
        data.put("backWarp", MineData.backWarp(r));
        // The shell is detected by a region whose id is this one's plus "_shell", for example
        // "quarry" and "quarry_shell".
        data.put("hasShell", String.valueOf(store.has(r.id() + "_shell")));
    }

    /** Request, confirmation, and restore; each answer returns the whole page. */
    private static void wipe(ServerPlayer player, ServerLevel level, String action, String a) {
        // Any action other than a request or a confirmation falls to restore; apply only sends the
        // three wipe actions here.
        String message = switch (action) {
            case "wipe-request" -> ClaimWipe.request(player, level);
            case "wipe-confirm" -> ClaimWipe.confirm(player, level, a);
            default -> ClaimWipe.restore(player, a);
        };
        sendWipe(player, level, message);
        // Wiping changes which plots exist, so the screen lists must follow.
        if (!action.equals("wipe-request")) sendList(player, null, false);
    }

    /** Pushes the wipe page's current state, carrying the server's answer to whatever was asked. */
    static void sendWipe(ServerPlayer player, ServerLevel level, String message) {
        ClaimWipe.State st = ClaimWipe.state(player, level);
        // The remaining seconds are narrowed to int for the packet.
        RegionNetwork.sendTo(player, new ClaimWipePacket(st.claims(), st.owners(),
                st.code(), (int) st.secondsLeft(), st.backups(), message));
    }

    /** Walk up the lineage on a view of another store, at most eight parents deep. */
    @Nullable
    private static Object inheritedThere(RemoteViews.View view, Region r, Flag<?> f) {
        // The walk starts at the parent; a null parent id or an id the view does not hold ends it.
        Region p = r.parentId() == null ? null : view.regions().get(r.parentId());
        // At most eight ancestors are checked, so a loop in parent links cannot spin forever; the
        // first ancestor that sets the flag wins.
        for (int i = 0; i < 8 && p != null; i++, p = p.parentId() == null ? null : view.regions().get(p.parentId())) {
            Object v = p.flag(f);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * The world's linking settings: the plot rule, this server's storage name, every edge
     * link with what lies beyond it, and the worlds in the network that have a border.
     */
    public static void borderData(ServerLevel level, Map<String, String> data) {
        // The plot rule goes out as its constant name in lower case using the root locale.
        data.put("plots.rule", TotemRule.plotRule(level).name().toLowerCase(Locale.ROOT));
        // The raw edgeLinks value is dropped from the map; the per-side "edge." lines below
        // replace it.
        data.remove("edgeLinks");
        String me = EdgeLinks.thisServer();
        // An empty server name means shared storage is off, shown as "off".
        data.put("storage", me.isEmpty() ? "off" : me);
        List<EdgeLinks.World> network = EdgeLinks.network();
        Map<EdgeLinks.Side, EdgeLinks.Place> own = EdgeLinks.own(level);
        EdgeLinks.effective(level).forEach((side, p) -> {
            // The width is the border size of the first world in the network with the same server
            // and dimension that has a border, or 0 when none matches.
            int width = network.stream()
                    .filter(w -> w.server().equals(p.server()) && w.dimension().equals(p.dimension())
                            && w.border() != null)
                    .mapToInt(w -> w.border().size()).findFirst().orElse(0);
            // server, dimension, far side, border size, and whether this world set the link.
            data.put("edge." + side.key(), p.server() + "|" + p.dimension() + "|"
                    + p.side().key() + "|" + width + "|" + (own.containsKey(side) ? "own" : "theirs"));
        });
        // n counts only worlds that have a border, so the keys run net.1, net.2 and so on without
        // gaps.
        int n = 0;
        for (EdgeLinks.World w : network) {
            if (w.border() == null) continue;
            StringBuilder free = new StringBuilder();
            // A world's free sides are comma-joined by their keys; a world with none gets an empty
            // last field.
            for (EdgeLinks.Side s : EdgeLinks.freeSides(level, w)) {
                free.append(free.length() == 0 ? "" : ",").append(s.key());
            }
            n++;
            // server, dimension, border size, free sides.
            data.put("net." + n, w.server() + "|" + w.dimension() + "|"
                    + (w.border() == null ? 0 : w.border().size()) + "|" + free);
        }
    }

    private static <T> String format(Flag<T> flag, Object value) {
        // The cast is unchecked, so this relies on each value stored under a flag having that
        // flag's type.
        return flag.format((T) value);
    }

    private static List<RegionDetailPacket.Person> people(ServerPlayer viewer, Set<UUID> uuids) {
        List<RegionDetailPacket.Person> out = new ArrayList<>();
        for (UUID u : uuids) {
            // The server's profile cache is tried first when there is one.
            String name = viewer.f_8924_.m_129927_() == null ? null
                    : viewer.f_8924_.m_129927_().m_11002_(u).map(GameProfile::getName).orElse(null);
            if (name == null) {
                ServerPlayer online = viewer.f_8924_.m_6846_().m_11259_(u);
                // With no cached profile and the player offline, the first eight characters of the
                // UUID stand as the name, for example "123e4567" from
                // "123e4567-e89b-12d3-a456-426614174000".
                name = online != null ? online.m_36316_().getName() : u.toString().substring(0, 8);
            }
            out.add(new RegionDetailPacket.Person(u, name));
        }
        return out;
    }

    /**
     * Routine edits from the screen answer with nothing when they succeed; failures and
     * other messages still reach the player.
     */
    private static final Set<String> QUIET = Set.of(
            "flag", "add-owner", "remove-owner", "add-member", "remove-member",
            "add-rank", "remove-rank", "priority", "parent", "type", "rename",
            "mine-add", "mine-interval",
            "trigger-remove", "set-data", "edge-refresh", "resize", "vfill", "corners",
            "plots-pvp", "list-flag", "buyer-flag");

    public static void handle(ServerPlayer player, RegionActionPacket msg) {
        // Edit rights are checked again here because the packet comes from the client; a
        // non-editor gets no answer at all.
        if (!mayEdit(player)) return;
        // The flag is reset before every action and only edit sets it, so messages from any other
        // path go out with the success flag set.
        lastFailed = false;
        String outcome = apply(player, msg);
        // A null or empty outcome sends no answer packet.
        if (outcome != null && !outcome.isEmpty()) {
            RegionNetwork.sendTo(player, new ActionAnswerPacket(outcome, !lastFailed));
        }
    }

    /** @return a message to show if the action did something worth one, otherwise null */
    @Nullable
    public static String apply(ServerPlayer player, RegionActionPacket msg) {
        ServerLevel level = player.m_284548_();
        RegionStore store = RegionStore.get(level);
        String id = msg.regionId();
        // An empty id means no region, and "__global__" selects the world's global region instead
        // of a stored one.
        Region r = id.isEmpty() ? null : (id.equals("__global__") ? store.global() : store.get(id));
        // Both argument fields are trimmed before any action reads them.
        String a = msg.a().trim();
        String b = msg.b().trim();

        // While viewing another server's regions, only switching, listing and selecting work.
        RemoteViews.View view = RemoteViews.of(player);
        // While a remote view is active, only view-server, list and select are handled; they read
        // the view, never the local store.
        if (view != null) {
            switch (msg.action()) {
                case "view-server" -> {
                    return RemoteViews.view(player, a);
                }
                case "list" -> {
                    sendRemoteList(player, view, id.isEmpty() ? null : id);
                    return null;
                }
                case "select" -> {
                    sendDetail(player, view.regions().get(id), view);
                    return null;
                }
                default -> {
                    // Every other action is refused with a message naming the viewed server and
                    // this one.
                    return "Read-only: these are " + view.server() + "'s regions. "
                            + "Switch back to " + EdgeLinks.thisServer() + " to change anything.";
                }
            }
        }

        // Integer and Long parsing throw NumberFormatException, which is an
        // IllegalArgumentException, so a non-numeric value comes back as its message instead of
        // failing the packet.
        try {
            switch (msg.action()) {
                case "view-server" -> {
                    return RemoteViews.view(player, a);
                }
                case "wipe-request", "wipe-confirm", "wipe-restore" -> {
                    wipe(player, level, msg.action(), a);
                    return null;
                }
                case "list" -> {
                    sendList(player, r == null ? null : r.id(), false);
                    return null;
                }
                case "select" -> {
                    if (r != null) sendDetail(player, r);
                    return null;
                }
                case "list-remote" -> {
                    // Fetch the other servers' regions from the shared store and add them to
                    // the player's list.
                    var mirror = RegionMirror.active();
                    // Without shared storage there is nothing to fetch, and this message is
                    // returned.
                    if (mirror == null) return "Shared storage is off; no other servers to show.";
                    final String select = r == null ? null : r.id();
                    // The callback rebuilds the local list at that moment and appends the other
                    // servers' summaries before sending, using the shorter packet constructor.
                    mirror.fetchOthers(level, remote -> {
                        List<RegionListPacket.Summary> list = listFor(player);
                        list.addAll(remote);
                        RegionNetwork.sendTo(player, new RegionListPacket(
                                level.m_46472_().m_135782_(), list, select, false));
                    });
                    return null;
                }
                case "wand" -> {
                    ItemStack wand = new ItemStack(ModItems.REGION_WAND.get());
                    if (!player.m_150109_().m_36054_(wand)) player.m_36176_(wand, false);
                    return "Region wand given.";
                }
                case "create" -> {
                    // Create uses the player's current selection and passes 0 as the last
                    // argument.
                    RegionEdits.Result made = RegionEdits.create(level, a, RegionEdits.selectionIn(player), 0);
                    // The new region is looked up under the id Region.validateId makes of the
                    // name; a failed create leaves created null.
                    Region created = made.ok() ? store.get(Region.validateId(a)) : null;
                    if (created != null) {
                        sendList(player, created.id(), false);
                        sendDetail(player, created);
                        // A region without corners goes straight to picking them.
                        if (!created.hasCorners()) {
                            PlotMapSync.openCorners(player, created.id(),
                                    "Click the first corner of " + created.id() + ".");
                            // Returning null leaves the corner prompt as the only message the
                            // player sees.
                            return null;
                        }
                    }
                    return made.message();
                }
                default -> { /* edits, handled below */ }
            }

            // Every remaining action edits an existing region, so an unknown or empty id stops
            // here.
            if (r == null) return "No region named '" + id + "'.";
            String message = edit(player, level, store, r, msg.action(), a, b);
            // The player's selection follows the region, also through a rename.
            Region after = store.get(r.id());
            // A rename removes the old id, so the region is found again under Region.idFor of the
            // new name.
            if (after == null && msg.action().equals("rename")) after = store.get(Region.idFor(a));
            // A deleted region leaves after null, so the list is sent with no selection and no
            // detail follows.
            sendList(player, after == null ? null : after.id(), false);
            if (after != null) sendDetail(player, after);
            return message;
        } catch (IllegalArgumentException | IllegalStateException e) {
            return e.getMessage();
        }
    }

    /** Edit actions and the operations they correspond to. */
    @Nullable
    private static String edit(ServerPlayer player, ServerLevel level, RegionStore store,
                               Region r, String action, String a, String b) {
        // Each case yields a Result; its ok value and message decide below what the player sees.
        RegionEdits.Result result = switch (action) {
            case "flag" -> {
                Flag<?> flag = FlagRegistry.get(a);
                yield flag == null
                        ? new RegionEdits.Result(false, "No flag named '" + a + "'.")
                        : RegionEdits.flag(store, r, flag, b, new FlagContext(level, player));
            }
            case "add-owner", "remove-owner", "add-member", "remove-member" -> {
                // The name or UUID is resolved online first and then through the profile cache; an
                // unknown one fails without touching the region.
                UUID who = resolvePlayer(player, a);
                if (who == null) {
                    yield new RegionEdits.Result(false,
                            "No player called '" + a + "' is known to this server.");
                }
                boolean owner = action.equals("add-owner") || action.equals("remove-owner");
                boolean add = action.equals("add-owner") || action.equals("add-member");
                // The person change reports nothing, so these actions always count as a success
                // with an empty message.
                RegionEdits.person(store, r, who, owner, add);
                yield new RegionEdits.Result(true, "");
            }
            case "add-rank" -> RegionEdits.rank(store, r, a, true);
            case "remove-rank" -> RegionEdits.rank(store, r, a, false);
            // A non-numeric priority throws here and is answered by the catch in apply.
            case "priority" -> RegionEdits.priority(store, r, Integer.parseInt(a));
            case "parent" -> RegionEdits.parent(store, r, a);
            case "type" -> RegionEdits.type(level, store, r, a);
            case "rename" -> RegionEdits.rename(store, r, a);
            case "delete" -> RegionEdits.remove(store, r);
            case "redefine" -> RegionEdits.redefine(level, store, r, RegionEdits.selectionIn(player));
            case "resize" -> RegionEdits.resize(level, store, r, a);
            case "vfill" -> RegionEdits.verticalFill(level, store, r);
            case "corners" -> {
                if (r.isGlobal()) yield new RegionEdits.Result(false, "The world default has no corners.");
                PlotMapSync.openCorners(player, r.id(), "Click the first corner of " + r.id() + ".");
                yield new RegionEdits.Result(true, "");
            }
            case "select-bounds" -> RegionEdits.selectBounds(player, r);
            case "teleport" -> RegionEdits.teleport(player, store, r);
            // Mine management.
            case "mine-create" -> RegionEdits.makeMine(store, r);
            // An empty weight is passed as 0.
            case "mine-add" -> RegionEdits.mineBlock(store, r, RegionEdits.blockId(a),
                    b.isEmpty() ? 0 : Integer.parseInt(b));
            case "mine-interval" -> RegionEdits.mineInterval(store, r,
                    a.isEmpty() ? 0 : Integer.parseInt(a));
            // Only the exact text "clear" clears the spawn; anything else sets it.
            case "mine-spawn" -> RegionEdits.mineSpawn(player, store, r, a.equals("clear"));
            // An empty argument defaults to 5.
            case "mine-shell" -> RegionEdits.mineShell(level, store, r,
                    a.isEmpty() ? 5 : Integer.parseInt(a));
            case "mine-reset" -> RegionEdits.mineReset(level, store, r);
            case "mine-backwarp" -> RegionEdits.mineBackWarp(store, r, a);
            case "mine-fill" -> RegionEdits.mineFill(store, r, b, a);
            // Triggers.
            case "trigger-add" -> RegionEdits.addTrigger(player, store, r, a, b);
            case "trigger-remove" -> RegionEdits.removeTrigger(store, r, Integer.parseInt(a));
            case "set-data" -> setData(level, store, r, a, b);
            // Per-person list flags and the flags buyers may set.
            case "list-flag", "buyer-flag" -> {
                Flag<?> listed = FlagRegistry.get(a);
                if (listed == null) yield new RegionEdits.Result(false, "No flag named '" + a + "'.");
                if (action.equals("buyer-flag")) {
                    yield RegionEdits.buyerFlag(store, r, listed);
                }
                // The list name comes first and the value second, split once on whitespace:
                // "owners allow" gives "owners" and "allow", while "owners" alone passes a null
                // value.
                String[] parts = b.trim().split("\\s+", 2);
                yield RegionEdits.listFlag(store, r, parts[0], listed,
                        parts.length > 1 ? parts[1] : null, new FlagContext(level, player));
            }
            // This setting lives on the global region; any other region is refused.
            case "plots-pvp" -> r.isGlobal()
                    ? RegionEdits.plotsInPvp(level, a)
                    : new RegionEdits.Result(false, "Plots in a PvP world are set on the world default.");
            // Border and edge links; only the global region carries them.
            case "border-set", "border-off", "edge-link", "edge-unlink", "edge-refresh" ->
                    border(player, level, r, action, a, b);
            default -> new RegionEdits.Result(false, "Unknown action " + action);
        };
        // The outcome is stored for handle, which marks its answer as failed when ok is false.
        lastFailed = !result.ok();
        // This reads as (ok and quiet) or empty: a successful "flag" edit returns null, a failed
        // one returns its message, and a successful "delete" returns its message unless it is
        // empty.
        return result.ok() && QUIET.contains(action) || result.message().isEmpty()
                ? null : result.message();
    }

    /** The border setting carried by the action fields; only the global region has one. */
    private static RegionEdits.Result border(ServerPlayer player, ServerLevel level, Region r,
                                     String action, String a, String b) {
        if (!r.isGlobal()) {
            return new RegionEdits.Result(false, "The border belongs to the world default.");
        }
        switch (action) {
            case "border-set" -> {
                // The centre is used only when b holds exactly two numbers: "10.5 -20" gives 10.5
                // and -20, while "10" or a blank b gives 0 and 0.
                String[] centre = b.isBlank() ? new String[0] : b.trim().split("\\s+");
                return RegionEdits.border(level, Integer.parseInt(a),
                        centre.length == 2 ? Double.parseDouble(centre[0]) : 0,
                        centre.length == 2 ? Double.parseDouble(centre[1]) : 0);
            }
            case "border-off" -> {
                return RegionEdits.borderOff(level);
            }
            case "edge-link" -> {
                // The target must split into exactly three parts on "|"; split drops trailing
                // empty strings, so "s|d|" counts as two and is refused.
                String[] t = b.split("\\|");
                return t.length == 3
                        ? RegionEdits.edgeLink(level, a, t[0], t[1], t[2])
                        : new RegionEdits.Result(false, "Pick a world to link to.");
            }
            case "edge-unlink" -> {
                return RegionEdits.edgeUnlink(level, a);
            }
            default -> { /* edge-refresh, below */ }
        }
        // Refresh the network's edge data and redraw the page when it arrives.
        String id = r.id();
        // The callback looks the region up again by id, since it may have been changed or removed
        // meanwhile, and sends the detail only if it still exists and the player check passes.
        EdgeLinks.refresh(() -> {
            Region now = RegionStore.get(level).get(id);
            if (now != null && !player.m_9232_()) sendDetail(player, now);
        });
        return new RegionEdits.Result(true, "");
    }

    /** Apply one of the type page's data fields, sent as plain text per field. */
    private static RegionEdits.Result setData(ServerLevel level, RegionStore store, Region r, String key, String value) {
        // The text-valued fields are handled first; everything after this is parsed as a number.
        if (key.equals("playerFlags")) return RegionEdits.plotFlags(store, r, value);
        if (key.equals("coinTier")) return RegionEdits.coinTier(store, r, value);
        if (key.equals("look")) return RegionEdits.plotLook(store, r, value);
        if (key.equals("plotLimit")) return RegionEdits.plotLimit(store, r, value);
        // An empty value counts as 0; non-numeric text throws NumberFormatException, which apply
        // turns into a message.
        long n = value.isEmpty() ? 0 : Long.parseLong(value);
        return switch (key) {
            case "price" -> RegionEdits.sale(level, store, r, n);
            case "costPerBlock" -> RegionEdits.open(level, store, r, n);
            // Each size field changes one bound and passes the region's current value for the
            // other.
            case "minSize" -> RegionEdits.plotSizes(store, r, (int) n, ClaimData.maxSize(r));
            case "maxSize" -> RegionEdits.plotSizes(store, r, ClaimData.minSize(r), (int) n);
            default -> new RegionEdits.Result(false, "Unknown field " + key);
        };
    }

    /** Resolve a UUID or name to a player: online first, then the server's profile cache. */
    @Nullable
    public static UUID resolvePlayer(ServerPlayer viewer, String nameOrUuid) {
        try {
            // A string that parses as a UUID is returned as is, even if no such player is known.
            return UUID.fromString(nameOrUuid);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; treat as a name.
        }
        // A name is matched against online players before the profile cache.
        ServerPlayer online = viewer.f_8924_.m_6846_().m_11255_(nameOrUuid);
        if (online != null) return online.m_20148_();
        // The profile cache can be absent, in which case an offline name resolves to null.
        if (viewer.f_8924_.m_129927_() != null) {
            Optional<GameProfile> cached = viewer.f_8924_.m_129927_().m_10996_(nameOrUuid);
            if (cached.isPresent()) return cached.get().getId();
        }
        return null;
    }

    static String teleport(ServerPlayer p, ServerLevel level, RegionStore store, Region r) {
        // Only the result's message is kept; its ok flag is dropped.
        return RegionEdits.teleport(p, store, r).message();
    }

    /** The world-surface height of a column, or Integer.MIN_VALUE when its chunk is not loaded. */
    public static int surface(ServerLevel level, BlockPos pos) {
        // Chunk coordinates are the block coordinates shifted right by 4, so x = 37 gives chunk 2
        // and x = -1 gives chunk -1; an unloaded column returns Integer.MIN_VALUE without being
        // loaded.
        if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return Integer.MIN_VALUE;
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                pos.m_123341_(), pos.m_123343_());
    }
}
