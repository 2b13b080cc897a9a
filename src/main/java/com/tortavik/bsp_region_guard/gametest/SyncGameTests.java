/*
 * Game tests that drive the region screen's server side against a live level. The packet codecs
 * are round-tripped through Netty buffers, and screen actions go through RegionSync.apply with a
 * mock player. The tests then read back the region, its flags and its MineData, the list a player
 * receives, remote views and claim wipes. Each test adds its regions to the store looked up from
 * the helper's level and removes them by id in a finally block or a last step. One test also sets
 * the shared CLAIMS_IN_PVP_WORLDS config and another sets the admin names, and both put them back
 * afterwards.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardClientConfig;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionDetailPacket;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.selection.Selections;
import com.tortavik.bsp_region_guard.trigger.Trigger;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Screen sync in a real server: packet encoding and the actions the screen sends.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class SyncGameTests {

    /**
     * Every test uses this template name, so all of them start from the same structure.
     */
    private static final String EMPTY = "empty";

    /**
     * The store is looked up again from the level on each call. The actions in RegionSync must
     * find the regions added through it, so every test adds to and removes from this same store.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /**
     * The packets decode to exactly what was encoded.
     */
    @GameTest(m_177046_ = EMPTY)
    public void packets_survive_encoding(GameTestHelper h) {
        // Negative and positive corners together, so both signs of each coordinate pass through
        // the codec.
        Cuboid box = new Cuboid(-5, 1, -5, 10, 20, 12);

        // The second summary carries Integer.MIN_VALUE in the slot where the first has 10, and
        // null in both object slots. The codec must therefore carry an extreme int and absent
        // fields, not just ordinary values.
        RegionListPacket list = new RegionListPacket(
                ResourceLocation.parse("minecraft:overworld"),
                List.of(
                        new RegionListPacket.Summary("spawn", "Spawn", "protected", 10, null, box, 2, 0, 3),
                        new RegionListPacket.Summary("__global__", "World default", "global", Integer.MIN_VALUE, null, null, 0, 0, 1)),
                "spawn", true);
        // An unpooled heap buffer is written once and read once. Each packet below gets a new one,
        // so no decode can start on bytes another packet left behind.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        RegionListPacket.encode(list, buf);
        RegionListPacket backList = RegionListPacket.decode(buf);
        // The round trip compares with equals, so it depends on the packet comparing every field,
        // nested lists and maps included.
        h.m_246336_(backList.equals(list), "list packet round trip");

        // The detail packet mixes an empty list, a player with a random UUID, a text flag value
        // containing spaces and commas, and a long of 123456789 in the second-last slot. These
        // cover the string, UUID and long encodings at once.
        RegionDetailPacket detail = new RegionDetailPacket(
                "spawn", "Spawn", "protected", 10, "parent", box,
                List.of(new RegionDetailPacket.Person(UUID.randomUUID(), "Steve")),
                List.of(),
                List.of("vip"),
                Map.of("pvp", "deny", "greeting", "Welcome to spawn"),
                Map.of("mob-spawning", "deny"),
                List.of("default", "vip"),
                7, 123456789L, Map.of("price", "1200"));
        buf = new FriendlyByteBuf(Unpooled.buffer());
        RegionDetailPacket.encode(detail, buf);
        RegionDetailPacket backDetail = RegionDetailPacket.decode(buf);
        h.m_246336_(backDetail.equals(detail), "detail packet round trip");

        // The server switcher's fields.
        RegionListPacket remote = new RegionListPacket(
                ResourceLocation.parse("minecraft:overworld"), List.of(),
                "hub", false, "survival-2", List.of("survival-1", "survival-2"), true);
        buf = new FriendlyByteBuf(Unpooled.buffer());
        RegionListPacket.encode(remote, buf);
        h.m_246336_(RegionListPacket.decode(buf).equals(remote),
                "list packet with the server switcher's fields");

        // The action direction, with a value holding spaces the way greeting does.
        RegionActionPacket action = new RegionActionPacket(
                "flag", "spawn", "greeting", "Hello there, with spaces");
        buf = new FriendlyByteBuf(Unpooled.buffer());
        RegionActionPacket.encode(action, buf);
        h.m_246336_(RegionActionPacket.decode(buf).equals(action), "action packet round trip");
        h.m_177412_();
    }

    /**
     * A mine's block table longer than 256 characters has to survive the action, the detail
     * the screen receives and the save from the screen.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_long_mine_fill_still_reaches_the_screen(GameTestHelper h) {
        // The region is removed and the mock player handled in the finally block whatever happens
        // in between. Without that, a failed condition would leave sync_long_mine in the shared
        // store.
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        Region r = new Region("sync_long_mine", h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.PROTECTED);
        store(h).add(r);
        try {
            // Start from the create defaults.
            Mines.makeMine(store(h), r);

            // Thirteen entries, so the table built below is well past 256 characters.
            String[] ores = {"stone", "deepslate", "deepslate_coal_ore", "deepslate_iron_ore",
                    "deepslate_copper_ore", "deepslate_gold_ore", "deepslate_redstone_ore",
                    "deepslate_lapis_ore", "deepslate_diamond_ore", "deepslate_emerald_ore",
                    "nether_quartz_ore", "nether_gold_ore", "ancient_debris"};
            // The first entry takes the weight left after the other twelve get 1 each: 1000 - (13
            // - 1) = 988. That gives minecraft:stone=988 followed by twelve ;minecraft:name=1
            // parts, and the weights add up to 1000.
            StringBuilder table = new StringBuilder("minecraft:" + ores[0] + "=" + (1000 - (ores.length - 1)));
            for (int i = 1; i < ores.length; i++) table.append(";minecraft:").append(ores[i]).append("=1");
            // Worked length: 19 characters for the first entry, plus 13 per later entry for the
            // separator, prefix and =1 (156), plus 212 for the twelve names, giving 387.
            h.m_246336_(table.length() > 256, "the table is longer than the old limit");

            // mine-fill carries the filler block as its third field and the whole weighted table
            // as its fourth.
            RegionSync.apply(admin, new RegionActionPacket("mine-fill", r.id(), "minecraft:stone",
                    table.toString()));
            // Every one of the 13 entries must come back as its own fill entry. Any truncation
            // would drop the later ores and change the size.
            h.m_246336_(MineData.fill(r).size() == ores.length, "saved");

            // The detail the screen receives: one key, one table, unchanged.
            java.util.Map<String, String> data = new java.util.HashMap<>();
            // mineDetail writes the mine's settings into the map under string keys; fill is read
            // back below after the packet round trip.
            RegionSync.mineDetail(store(h), r, data);
            // 16 characters repeated 200 times is a 3200-character flag value. It tests flag
            // strings the same way the fill tests the data map.
            String longFlag = "minecraft:stone,".repeat(200);
            RegionDetailPacket detail = new RegionDetailPacket(r.id(), r.name(), r.type().key(), 0,
                    null, r.bounds(), List.of(), List.of(), List.of(),
                    java.util.Map.of("deny-place", longFlag), java.util.Map.of(),
                    List.of(), 1, 1L, data);
            var buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            RegionDetailPacket.encode(detail, buf);
            RegionDetailPacket back = RegionDetailPacket.decode(buf);
            h.m_246336_(back.data().get("fill").equals(table.toString()),
                    "the whole table reaches the screen");
            h.m_246336_(back.flags().get("deny-place").equals(longFlag),
                    "a long banned blocks list too");

            // And a long table sent on save.
            RegionActionPacket save = new RegionActionPacket("mine-fill", r.id(), "", "a".repeat(3000));
            buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            RegionActionPacket.encode(save, buf);
            h.m_246336_(RegionActionPacket.decode(buf).equals(save),
                    "24 blocks with long names fit in the action");
            h.m_177412_();
        } finally {
            // Removing by id clears the region even though Mines.makeMine and the fill changed it
            // after it was added.
            store(h).remove(r.id());
            admin.m_146870_();
        }
    }

    /**
     * A mine keeps its fill and reset settings when its type is changed away and back.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_mine_keeps_its_settings_through_a_type_change(GameTestHelper h) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        Region r = new Region("sync_type_mine", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.PROTECTED);
        store(h).add(r);

        try {
            // Into a mine the way the screen does it — and not expecting MAKE THIS A MINE to have run.
            RegionSync.apply(admin, new RegionActionPacket("type", r.id(), "mine", ""));
            h.m_246336_(r.type() == RegionType.MINE
                            && r.flag(Flags.BLOCK_BREAK) == State.ALLOW
                            && r.flag(Flags.BLOCK_PLACE) == State.DENY,
                    "the type chip makes a working mine, like MAKE THIS A MINE");

            // Fill, interval and spawn are set while the region is a mine, so there is something
            // to lose when the type changes.
            RegionSync.apply(admin, new RegionActionPacket("mine-fill", r.id(), "minecraft:stone",
                    "minecraft:stone=900;minecraft:iron_ore=100"));
            RegionSync.apply(admin, new RegionActionPacket("mine-interval", r.id(), "300", ""));
            // An empty value for mine-spawn still leaves a spawn set, which the check after the
            // return to mine expects to be non-null.
            RegionSync.apply(admin, new RegionActionPacket("mine-spawn", r.id(), "", ""));
            // The reset that was due before the chip, which must not run the moment the type is back.
            MineData.setNextResetAt(r, 1L);

            RegionSync.apply(admin, new RegionActionPacket("type", r.id(), "protected", ""));
            h.m_246336_(r.type() == RegionType.PROTECTED, "now protected");

            // While it is not a mine the blocks are still shown, but no countdown is.
            java.util.Map<String, String> kept = new java.util.HashMap<>();
            // While the region is protected, mineDetail must still report the fill but must not
            // add secondsToReset.
            RegionSync.mineDetail(store(h), r, kept);
            h.m_246336_("minecraft:stone=900;minecraft:iron_ore=100".equals(kept.get("fill")),
                    "the screen still gets the blocks: " + kept);
            h.m_246336_(!kept.containsKey("secondsToReset"), "no reset is promised while it is not a mine");

            // Back to mine through the same chip. The checks that follow require the fill (2
            // entries), the filler, the 300-second interval and the spawn to have been kept. They
            // also require the next reset to have been cleared to 0 rather than left at the
            // overdue 1L.
            RegionSync.apply(admin, new RegionActionPacket("type", r.id(), "mine", ""));
            h.m_246336_(MineData.fill(r).size() == 2 && "minecraft:stone".equals(String.valueOf(MineData.filler(r))),
                    "blocks and REST are back");
            h.m_246336_(MineData.intervalSeconds(r) == 300 && MineData.spawn(r) != null,
                    "interval and spawn are back");
            // A reset overdue before the chip must not land the moment it is a mine again.
            h.m_246336_(MineData.nextResetAt(r) == 0L,
                    "the old overdue reset does not fire on the way back");

            // RANKS counts for a mine.
            RegionSync.apply(admin, new RegionActionPacket("add-rank", r.id(), "miner", ""));
            h.m_246336_(r.hasRank("miner"), "a mine takes ranks");
            // The rank must be held both by the region's rank list and by the ALLOWED_RANKS flag
            // value, so adding one through the screen updates both.
            h.m_246336_(r.flag(Flags.ALLOWED_RANKS) != null
                            && r.flag(Flags.ALLOWED_RANKS).contains("miner"),
                    "the RANKS tab sets what the entry check reads");
            // Save then load: the rank must come through serialization, not just sit in memory.
            h.m_246336_(Region.load(r.save()).hasRank("miner"), "and it is saved");

            // A ranks list saved under the old "ranks" key still loads into the flag.
            var old = r.save();
            old.m_128469_("flags").m_128473_("allowed-ranks");
            net.minecraft.nbt.ListTag oldRanks = new net.minecraft.nbt.ListTag();
            oldRanks.add(StringTag.m_129297_("elder"));
            old.m_128365_("ranks", oldRanks);
            // Region.load must carry the list under ranks into ALLOWED_RANKS, or regions saved in
            // that form would lose their rank check.
            h.m_246336_(Region.load(old).flag(Flags.ALLOWED_RANKS).contains("elder"),
                    "ranks ticked before this fix start to count");
            h.m_177412_();
        } finally {
            store(h).remove(r.id());
            admin.m_146870_();
        }
    }

    /**
     * The screen acts through {@link RegionSync} with the player's selection, and the region has
     * to change the way a command would change it.
     */
    @GameTest(m_177046_ = EMPTY)
    public void screen_actions_edit_the_region(GameTestHelper h) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        BlockPos a = h.m_177449_(new BlockPos(2, 1, 2));
        BlockPos b = h.m_177449_(new BlockPos(6, 4, 6));
        // Standing the admin half a block inside corner a means the teleport set with the value
        // here later reads back a's x once cast to int.
        admin.m_6034_(a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 0.5);

        try {
            // Both corners go into the admin's selection in this level. The create and redefine
            // actions take their bounds from it, not from the packet.
            Selections.of(admin).setPos1(level.m_46472_(), a);
            Selections.of(admin).setPos2(level.m_46472_(), b);

            // create, from the wand
            String created = RegionSync.apply(admin, new RegionActionPacket("create", "", "sync_test", ""));
            Region r = store(h).get("sync_test");
            // The new region's bounds must equal the cuboid spanned by a and b, so the wand
            // corners reach the create unchanged.
            h.m_246336_(r != null && r.bounds().equals(Cuboid.of(a, b)), "create from the wand selection: " + created);

            // flag, state
            RegionSync.apply(admin, new RegionActionPacket("flag", "sync_test", "pvp", "deny"));
            h.m_246336_(r.flag(Flags.PVP) == State.DENY, "state flag set");

            // flag, text
            RegionSync.apply(admin, new RegionActionPacket("flag", "sync_test", "greeting", "Hello"));
            h.m_246336_("Hello".equals(r.flag(Flags.GREETING)), "text flag set");

            // flag, bad value — refused, not stored
            RegionSync.apply(admin, new RegionActionPacket("flag", "sync_test", "heal-delay", "abc"));
            // heal-delay does not take abc, and the flag must stay unset rather than be stored as
            // text.
            h.m_246336_(r.flag(Flags.HEAL_DELAY) == null, "a bad value is refused, not stored");

            // teleporter, "here"
            RegionSync.apply(admin, new RegionActionPacket("flag", "sync_test", "teleport", "here"));
            FlagLocation tp = r.flag(Flags.TELEPORT);
            h.m_246336_(tp != null && (int) tp.x() == a.m_123341_()
                            && tp.dimension().equals(level.m_46472_()),
                    "'here' takes the player's position");

            // clear
            RegionSync.apply(admin, new RegionActionPacket("flag", "sync_test", "pvp", ""));
            h.m_246336_(r.flag(Flags.PVP) == null, "empty value clears");

            // members by uuid, promotion, removal
            UUID friend = UUID.randomUUID();
            // Members can be given as a UUID string with no online player behind it; the friend
            // here is a random UUID.
            RegionSync.apply(admin, new RegionActionPacket("add-member", "sync_test", friend.toString(), ""));
            h.m_246336_(r.isMember(friend) && !r.isOwner(friend), "member added by uuid");
            RegionSync.apply(admin, new RegionActionPacket("add-owner", "sync_test", friend.toString(), ""));
            h.m_246336_(r.isOwner(friend), "promoted to owner");
            // remove-owner on someone who was first a member leaves them neither owner nor member,
            // as the check after it requires.
            RegionSync.apply(admin, new RegionActionPacket("remove-owner", "sync_test", friend.toString(), ""));
            h.m_246336_(!r.isMember(friend), "removed");

            // an unknown name is explained, not swallowed
            String refused = RegionSync.apply(admin, new RegionActionPacket("add-member", "sync_test", "nobody_here_xyz", ""));
            h.m_246336_(refused != null && refused.contains("No player"), "unknown name reported");

            // ranks, priority, rename
            RegionSync.apply(admin, new RegionActionPacket("add-rank", "sync_test", "VIP", ""));
            // The action sent VIP; the check asks for vip, so ranks are stored lower-cased.
            h.m_246336_(r.hasRank("vip"), "rank added, lower-cased");
            RegionSync.apply(admin, new RegionActionPacket("priority", "sync_test", "7", ""));
            h.m_246336_(r.priority() == 7, "priority set");
            RegionSync.apply(admin, new RegionActionPacket("rename", "sync_test", "Sync Test", ""));
            h.m_246336_("Sync Test".equals(r.name()), "renamed");

            // parent, and a parent loop is rejected
            Region parent = new Region("sync_parent", level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(20, 8, 20))),
                    RegionType.PROTECTED);
            store(h).add(parent);
            RegionSync.apply(admin, new RegionActionPacket("parent", "sync_test", "sync_parent", ""));
            h.m_246336_("sync_parent".equals(r.parentId()), "parent set");
            // sync_test already has sync_parent as its parent. Making sync_parent a child of
            // sync_test would close a loop, so the reply must mention loop and sync_parent must
            // keep a null parent.
            String loop = RegionSync.apply(admin, new RegionActionPacket("parent", "sync_parent", "sync_test", ""));
            h.m_246336_(loop != null && loop.contains("loop") && parent.parentId() == null,
                    "a parent loop is refused");

            // type, with PvP ruled out, and what the screen is told
            String noClaim = RegionSync.apply(admin, new RegionActionPacket("type", "sync_test", "claim", ""));
            h.m_246336_(r.type() == RegionType.PROTECTED && noClaim != null && noClaim.contains("PvP"),
                    "claims are refused in a PvP world");
            RegionSync.apply(admin, new RegionActionPacket("type", "sync_test", "mine", ""));
            h.m_246336_(r.type() == RegionType.MINE, "type set to mine");

            // redefine from the wand
            Selections.of(admin).setPos1(level.m_46472_(), h.m_177449_(new BlockPos(10, 1, 10)));
            Selections.of(admin).setPos2(level.m_46472_(), h.m_177449_(new BlockPos(12, 3, 12)));
            RegionSync.apply(admin, new RegionActionPacket("redefine", "sync_test", "", ""));
            h.m_246336_(r.bounds().sizeX() == 3, "redefined from the new selection");

            // delete
            RegionSync.apply(admin, new RegionActionPacket("delete", "sync_test", "", ""));
            h.m_246336_(store(h).get("sync_test") == null, "deleted");

            // and a region that is gone is reported, whatever was sent
            h.m_246336_(RegionSync.apply(admin, new RegionActionPacket("flag", "sync_test", "pvp", "deny"))
                    .contains("No region"), "acting on a missing region is reported");
        } finally {
            // Removing both ids again is harmless if the delete already ran, and it still cleans
            // up if a condition failed earlier. The admin's selection is also forgotten by UUID so
            // it does not carry over.
            store(h).remove("sync_test");
            store(h).remove("sync_parent");
            Selections.forget(admin.m_20148_());
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The list is what every player gets, so it must not tell a stranger what the admin fenced
     * off. Their own claims and plots for sale stay visible.
     */
    @GameTest(m_177046_ = EMPTY)
    public void players_only_receive_their_own_claims_and_plots_for_sale(GameTestHelper h) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        net.minecraft.server.level.ServerPlayer player = TestPlayers.mockServerPlayer(h);

        // Three regions, one per visibility case: a protected region with no owners, a claim owned
        // by the mock player, and a plot for sale. They sit side by side along x at 1, 5 and 9.
        Region secret = new Region("list_secret", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(3, 3, 3))),
                RegionType.PROTECTED);
        Region mine = new Region("list_mine", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(5, 1, 1)), h.m_177449_(new BlockPos(7, 3, 3))),
                RegionType.CLAIM);
        mine.addOwner(player.m_20148_());
        Region sale = new Region("list_sale", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(9, 1, 1)), h.m_177449_(new BlockPos(11, 3, 3))),
                RegionType.PLOT_FOR_SALE);
        store(h).add(secret);
        store(h).add(mine);
        store(h).add(sale);

        try {
            // Only the ids matter here; listFor builds the summaries this player would receive.
            java.util.List<String> ids = RegionSync.listFor(player).stream()
                    .map(RegionListPacket.Summary::id).toList();
            // The expected list only holds for a player who may not edit; an editor could also see
            // list_secret.
            h.m_246336_(!RegionSync.mayEdit(player),
                    "the mock player is not an admin");
            h.m_246336_(ids.contains("list_mine") && ids.contains("list_sale")
                            && !ids.contains("list_secret"),
                    "a player sees their claim and the plot for sale, not the admin region: " + ids);
        } finally {
            store(h).remove("list_secret");
            store(h).remove("list_mine");
            store(h).remove("list_sale");
            player.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Triggers added and removed from the screen.
     */
    @GameTest(m_177046_ = EMPTY)
    public void screen_trigger_actions_add_and_remove(GameTestHelper h) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        BlockPos at = h.m_177449_(new BlockPos(3, 2, 3));
        // The admin stands at the middle of block at, so a trigger placed at here gets at's x when
        // cast to int.
        admin.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);

        Region r = new Region("sync_trig", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(5, 5, 5))),
                RegionType.PROTECTED);
        store(h).add(r);
        try {
            // The trigger kind goes in the third field. In the fourth, the first word here sets
            // the position and the rest of the words, Welcome in, become the message.
            String added = RegionSync.apply(admin,
                    new RegionActionPacket("trigger-add", "sync_trig", "enter", "here Welcome in"));
            java.util.List<Trigger> triggers = Trigger.of(r.typeData());
            h.m_246336_(triggers.size() == 1 && (int) triggers.get(0).x() == at.m_123341_()
                            && "Welcome in".equals(triggers.get(0).message()),
                    "an enter trigger at 'here' with a message: " + added);

            // A timer needs a period.
            String bad = RegionSync.apply(admin, new RegionActionPacket("trigger-add", "sync_trig", "timer", "here"));
            h.m_246336_(bad != null && bad.contains("seconds") && Trigger.of(r.typeData()).size() == 1,
                    "a timer without seconds is refused");

            // A timer with a period, explicit coordinates and another server.
            RegionSync.apply(admin, new RegionActionPacket("trigger-add", "sync_trig", "timer",
                    "30 lobby/minecraft:overworld 0 64 0"));
            triggers = Trigger.of(r.typeData());
            h.m_246336_(triggers.size() == 2 && "lobby".equals(triggers.get(1).server())
                            && triggers.get(1).intervalSeconds() == 30,
                    "a cross-server timer trigger");

            // Removing by position.
            RegionSync.apply(admin, new RegionActionPacket("trigger-remove", "sync_trig", "1", ""));
            triggers = Trigger.of(r.typeData());
            h.m_246336_(triggers.size() == 1 && "lobby".equals(triggers.get(0).server()),
                    "removing the first leaves the timer");
        } finally {
            store(h).remove("sync_trig");
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The screen and the commands apply the same edit rules for sale, mines, claims and the
     * world default.
     */
    @GameTest(m_177046_ = EMPTY)
    public void screen_and_commands_share_the_edit_rules(GameTestHelper h) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        com.tortavik.bsp_region_guard.region.RegionStore store = store(h);

        // Claims are allowed in PvP worlds here, so the refusal below comes from the buy rule.
        boolean previousClaimsInPvp = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);

        Region plot = new Region("edit_plot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.PROTECTED);
        Region mine = new Region("edit_mine", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(6, 1, 6)), h.m_177449_(new BlockPos(9, 4, 9))),
                RegionType.PROTECTED);
        store.add(plot);
        store.add(mine);

        try {
            // Giving the region a price is what puts it up for sale.
            RegionSync.apply(admin, new RegionActionPacket("set-data", "edit_plot", "price", "100"));
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE,
                    "a price puts it up for sale");

            // Taking the price off takes it off sale too.
            RegionEdits.Result offSale = RegionEdits.sale(level, store, plot, 0L);
            h.m_246336_(offSale.ok() && plot.type() == RegionType.PROTECTED,
                    "price 0 takes it off sale (the command used to leave it "
                            + "for sale without a price)");

            // Price 0 only stops a plot being up for sale; it leaves other types alone.
            RegionEdits.makeMine(store, mine);
            // The same price 0 sent from the screen to a mine must leave MINE untouched, so only a
            // plot for sale is taken off sale.
            RegionSync.apply(admin, new RegionActionPacket("set-data", "edit_mine", "price", "0"));
            h.m_246336_(mine.type() == RegionType.MINE,
                    "price 0 on something not for sale leaves its type alone "
                            + "(the screen used to make it protected)");

            // An owned claim may not be opened for buying.
            plot.setType(RegionType.CLAIM);
            RegionEdits.Result open = RegionEdits.open(level, store, plot, 5L);
            h.m_246336_(!open.ok() && plot.type() == RegionType.CLAIM,
                    "an owned claim cannot be opened for buying (the command "
                            + "used to allow it): " + open.message());

            // The world default's priority cannot be changed.
            String refused = RegionSync.apply(admin,
                    new RegionActionPacket("priority", "__global__", "5", ""));
            h.m_246336_(refused != null && store.global().priority() != 5,
                    "the world default's priority stays the lowest "
                            + "(the screen used to change it)");

            // And the reset settings need a mine.
            String notMine = RegionSync.apply(admin,
                    new RegionActionPacket("mine-interval", "edit_plot", "60", ""));
            h.m_246336_(notMine != null && notMine.contains("not a mine"),
                    "mine settings need a mine, from the screen too: " + notMine);
        } finally {
            // The config is restored on the way out to whatever it held before the test.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(previousClaimsInPvp);
            store.remove("edit_plot");
            store.remove("edit_mine");
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Looking at another server's regions is read-only and leaves this server's regions alone,
     * and BACK returns to this server.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 100)
    public void another_servers_regions_are_shown_read_only(GameTestHelper h) throws java.io.IOException {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        // The backend row below names its dimension by this string, so it matches the level's
        // dimension key.
        String dim = level.m_46472_().m_135782_().toString();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);

        // An in-memory backend stands in for the shared one. alpha is this server's mirror and is
        // made active, so the remote view code reads through it.
        com.tortavik.bsp_region_guard.storage.MemoryBackend backend =
                new com.tortavik.bsp_region_guard.storage.MemoryBackend();
        com.tortavik.bsp_region_guard.storage.RegionMirror alpha =
                com.tortavik.bsp_region_guard.storage.RegionMirror.startWith(
                        level.m_7654_(), backend, "alpha");
        com.tortavik.bsp_region_guard.storage.RegionMirror.setActive(alpha);

        Region local = new Region("rv_hub", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.PROTECTED);
        store(h).add(local);

        // theirs has the same id as local but other bounds and PVP set to DENY. It is never added
        // to the store and exists only as serialized data under server beta.
        Region theirs = new Region("rv_hub", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(9, 4, 9))),
                RegionType.PROTECTED);
        theirs.setFlag(Flags.PVP, State.DENY);

        // Beta's region as it sits in the shared backend.
        backend.upsertRegion(new com.tortavik.bsp_region_guard.storage.MirrorBackend.RegionRow(
                "beta", dim, "rv_hub", 1, 1L,
                com.tortavik.bsp_region_guard.storage.RegionMirror.serialize(theirs), false));
        // Only beta is listed as a network world; the check after the drain expects alpha first
        // and beta second.
        com.tortavik.bsp_region_guard.protection.EdgeLinks.setNetwork(
                java.util.List.of(new com.tortavik.bsp_region_guard.protection.EdgeLinks.World(
                        "beta", dim, null, java.util.Map.of())));
        // drain is called before the server list is read and again after the view-server action.
        // The checks that follow depend on the mirror having processed what was queued.
        alpha.drain();
        h.m_246336_(com.tortavik.bsp_region_guard.network.RemoteViews.servers().equals(java.util.List.of("alpha", "beta")),
                "the picker offers this server first, then beta");

        // view-server with beta opens a view for the admin; sending it with an empty value later
        // returns to this server.
        com.tortavik.bsp_region_guard.network.RegionSync.apply(admin,
                new com.tortavik.bsp_region_guard.network.RegionActionPacket("view-server", "", "beta", ""));
        alpha.drain();

        // The first step's condition needs a view to exist for the admin. The next step reads
        // view.server() and the regions without a null check, so they must run in this order.
        h.m_177425_().m_177552_(() -> h.m_246336_(com.tortavik.bsp_region_guard.network.RemoteViews.of(admin) != null,
                        "now looking at beta"))
                .m_177562_(() -> {
                    var view = com.tortavik.bsp_region_guard.network.RemoteViews.of(admin);
                    // The view's rv_hub must carry beta's PVP DENY, not local's unset flag, so the
                    // view holds the deserialized remote region.
                    h.m_246336_(view.server().equals("beta")
                                    && view.regions().get("rv_hub").flag(Flags.PVP) == State.DENY,
                            "beta's own region, with beta's flags");

                    // Selecting reads, which is allowed.
                    h.m_246336_(com.tortavik.bsp_region_guard.network.RegionSync
                                    .apply(admin, new com.tortavik.bsp_region_guard.network.RegionActionPacket(
                                            "select", "rv_hub", "", "")) == null,
                            "selecting reads it");

                    // But acting on it is refused, and it must not touch this server's rv_hub.
                    String refused = com.tortavik.bsp_region_guard.network.RegionSync
                            .apply(admin, new com.tortavik.bsp_region_guard.network.RegionActionPacket(
                                    "flag", "rv_hub", "pvp", "allow"));
                    // Any edit in the view is refused with a message containing Read-only.
                    h.m_246336_(refused != null && refused.contains("Read-only"),
                            "every edit is refused while looking: " + refused);
                    // local must still have no PVP flag, and the view's rv_hub keeps beta's PVP
                    // DENY, so the refused edit touched neither copy.
                    h.m_246336_(local.flag(Flags.PVP) == null
                                    && view.regions().get("rv_hub").flag(Flags.PVP) == State.DENY,
                            "and this server's own rv_hub was not touched");

                    // Back.
                    com.tortavik.bsp_region_guard.network.RegionSync.apply(admin,
                            new com.tortavik.bsp_region_guard.network.RegionActionPacket(
                                    "view-server", "", "", ""));
                    h.m_246336_(com.tortavik.bsp_region_guard.network.RemoteViews.of(admin) == null,
                            "BACK returns to this server");
                    // Once back, the same kind of flag edit returns null and changes local. Edits
                    // are refused only while a view is open.
                    h.m_246336_(com.tortavik.bsp_region_guard.network.RegionSync
                                    .apply(admin, new com.tortavik.bsp_region_guard.network.RegionActionPacket(
                                            "flag", "rv_hub", "pvp", "deny")) == null
                                    && local.flag(Flags.PVP) == State.DENY,
                            "and editing works again");
                })
                .m_177562_(() -> {
                    // Cleanup sits in the last step rather than a finally block, because the
                    // earlier steps run after this method returns. It clears views, network links,
                    // the active mirror and the shared rv_hub.
                    store(h).remove("rv_hub");
                    com.tortavik.bsp_region_guard.network.RemoteViews.clearAll();
                    com.tortavik.bsp_region_guard.protection.EdgeLinks.clearAll();
                    com.tortavik.bsp_region_guard.storage.RegionMirror.setActive(null);
                    admin.m_146870_();
                })
                .m_177543_();
    }

    /**
     * The screen asks for a wipe code, wipes the claims with it and restores them from the backup.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "wipe-screen")
    public void the_screen_wipes_claims_with_the_code_and_restores_them(GameTestHelper h) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);

        // Only admins may wipe, so name the mock player one.
        java.util.List<? extends String> previousAdmins = com.tortavik.bsp_region_guard.compat.BspCore.setAdminNames(java.util.List.of(admin.m_36316_().getName()));
        Region claim = new Region("sw_claim", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(3, 3, 3))),
                RegionType.CLAIM);
        // The claim is owned by the admin, so the restore below can be checked for keeping that
        // owner.
        claim.addOwner(admin.m_20148_());
        store(h).add(claim);
        try {
            // Ask for a code.
            RegionSync.apply(admin, new com.tortavik.bsp_region_guard.network.RegionActionPacket("wipe-request", "", "", ""));
            com.tortavik.bsp_region_guard.claim.ClaimWipe.State st = com.tortavik.bsp_region_guard.claim.ClaimWipe.state(admin, level);
            // The request must give a 4-character code with more than 50 seconds left and count at
            // least this one claim.
            h.m_246336_(st.code().length() == 4 && st.secondsLeft() > 50 && st.claims() >= 1,
                    "asking gives a code for a minute: " + st);

            // A wrong code is nothing; the right one is wipe + backup + region gone.
            String wrong = st.code().equals("0000") ? "1111" : "0000";
            com.tortavik.bsp_region_guard.network.RegionSync.apply(admin, new com.tortavik.bsp_region_guard.network.RegionActionPacket("wipe-confirm", "", wrong, ""));
            // A wrong code must leave sw_claim in the store.
            h.m_246336_(store(h).has("sw_claim"), "a wrong code wipes nothing");
            RegionSync.apply(admin, new RegionActionPacket("wipe-confirm", "", st.code(), ""));
            h.m_246336_(!store(h).has("sw_claim"), "the right code wipes the claims");
            com.tortavik.bsp_region_guard.claim.ClaimWipe.State after = com.tortavik.bsp_region_guard.claim.ClaimWipe.state(admin, level);
            // After a successful wipe the code reads empty, so it cannot be used again, and at
            // least one backup is listed.
            h.m_246336_(after.code().isEmpty() && !after.backups().isEmpty(), "the code is used up and a backup exists");

            // And RESTORE brings it back, with the owner.
            RegionSync.apply(admin, new RegionActionPacket("wipe-restore", "", after.backups().get(0), ""));
            h.m_246336_(store(h).has("sw_claim") && store(h).get("sw_claim").isOwner(admin.m_20148_()),
                    "RESTORE brings the claim back with its owner");
        } finally {
            store(h).remove("sw_claim");
            // The old names are copied into a new ArrayList before being set back, since they come
            // back typed as List<? extends String>.
            com.tortavik.bsp_region_guard.compat.BspCore.setAdminNames(new java.util.ArrayList<>(previousAdmins));
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The screen scale, checked with the window sizes given directly.
     */
    @GameTest(m_177046_ = EMPTY)
    public void screens_are_drawn_larger_but_fit_the_window(GameTestHelper h) {
        // With room to spare the setting is used as is.
        h.m_246336_(RegionGuardClientConfig.screenScale(2.0, 960, 540, 420, 236, 8f) == 2f,
                "room to spare: twice as big");

        // A narrower window limits the scale to what fits.
        float fit = RegionGuardClientConfig.screenScale(2.0, 682, 511, 420, 236, 8f);
        h.m_246336_(Math.abs(fit - 1.604762f) < 0.001, "a narrower window: as wide as fits, " + fit);

        // Never below the old size.
        h.m_246336_(RegionGuardClientConfig.screenScale(2.0, 300, 200, 420, 236, 8f) == 1f,
                "a tiny window: never below the old size");

        // And untouched at the old default.
        h.m_246336_(RegionGuardClientConfig.screenScale(1.0, 1920, 1080, 420, 236, 8f) == 1f,
                "ui.scale 1: the old size");
        h.m_177412_();
    }

}
