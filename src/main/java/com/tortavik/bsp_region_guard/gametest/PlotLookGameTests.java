/*
 * Game tests for the look of plots for sale and the paths that carry it. Each test builds its
 * regions in the level's RegionStore through plot(), checks results with the helper's
 * condition-and-message calls, and removes its regions in a finally block so the shared store is
 * left as it was. The first test drives RegionEdits with whole look lines and single parts. The
 * second builds a player's region list with RegionSync and round-trips it through a
 * RegionListPacket buffer. The third buys a plot through Claims and sends teleport actions through
 * ClaimSync.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.network.ClaimActionPacket;
import com.tortavik.bsp_region_guard.network.ClaimSync;
import com.tortavik.bsp_region_guard.network.RegionListPacket;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The look of plots, end to end: set and read through the command's words,
 * the list a player receives, the packet carrying it through the wire, and
 * the buyer teleporting to a plot they have just bought.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class PlotLookGameTests {

    private static final String EMPTY = "empty";

    /**
     * Regions are added to and removed from the store for this helper's level, so each test's ids
     * must be unique across tests sharing it.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /**
     * Builds a plot for sale from relative corners (x,1,z) and (x+5,12,z+5), which gives a 6 by 6
     * footprint; for x = z = 1 it spans relative 1 to 6 on both axes.
     */
    private static Region plot(GameTestHelper h, String id, int x, int z) {
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(x, 1, z)),
                        h.m_177449_(new BlockPos(x + 5, 12, z + 5))),
                RegionType.PLOT_FOR_SALE);
        // A price of 100 is what the list summary and the purchase test later read back.
        ClaimData.set(r, "price", 100L);
        store(h).add(r);
        return r;
    }

    /** The command's five parts set a look, and it reads back exactly so. */
    @GameTest(m_177046_ = EMPTY)
    public void a_plot_look_is_checked_and_kept(GameTestHelper h) {
        // A fresh plot with nothing saved must compare equal to PlotLook.DEFAULT.
        Region p = plot(h, "look_a", 1, 1);
        try {
            h.m_246336_(PlotLook.of(p).equals(PlotLook.DEFAULT)
                    && PlotLook.DEFAULT.marker().equals("arrow")
                    && PlotLook.DEFAULT.colour() == 0xFFD23A,
                    "a new plot shows the gold arrow");

            // A look line has five ';'-separated parts: marker, '#'-prefixed hex colour, size,
            // name size and height, read back here as PlotLook("sign", 0x5AA9FF, 1.5, 2.0, 5).
            h.m_246336_(RegionEdits.plotLook(store(h), p, "sign;#5aa9ff;1.5;2.0;5").ok(),
                    "the window's line is saved");
            h.m_246336_(PlotLook.of(p).equals(new PlotLook("sign", 0x5AA9FF, 1.5f, 2f, 5)),
                    "and read back the same");

            // Refused: an unknown marker and a colour that is not hex; sizes and heights are clamped.
            h.m_277053_(RegionEdits.plotLook(store(h), p, "rocket;#5aa9ff;1;1;5").ok(),
                    "an unknown marker is refused");
            // The colour part must parse as hex, so a word like "blue" fails the whole line.
            h.m_277053_(RegionEdits.plotLook(store(h), p, "sign;blue;1;1;5").ok(),
                    "so is a colour that is not hex");
            // Out-of-range parts are accepted but clamped rather than refused: a size of 9 reads
            // back as 3.
            h.m_246336_(RegionEdits.plotLookPart(store(h), p, "size", "9").ok()
                    && PlotLook.of(p).size() == 3f, "sizes stop at 3x");
            // A name size of 0.1 is raised to the lower bound of 0.5.
            h.m_246336_(RegionEdits.plotLookPart(store(h), p, "namesize", "0.1").ok()
                    && PlotLook.of(p).text() == 0.5f, "and at 0.5x");
            // A height of 500 is cut to 64.
            h.m_246336_(RegionEdits.plotLookPart(store(h), p, "height", "500").ok()
                    && PlotLook.of(p).height() == 64, "heights stop at 64");

            // Setting single parts by command.
            h.m_246336_(RegionEdits.plotLookPart(store(h), p, "marker", "sphere").ok()
                            && PlotLook.of(p).marker().equals("sphere"),
                    "a marker by command");
            // A single colour part is accepted without the '#' prefix the full line uses.
            h.m_246336_(RegionEdits.plotLookPart(store(h), p, "colour", "FF6B5C").ok()
                            && PlotLook.of(p).colour() == 0xFF6B5C,
                    "a colour by command");
            // Single-part edits check the marker against the same known set as the full line.
            h.m_277053_(RegionEdits.plotLookPart(store(h), p, "marker", "rocket").ok(),
                    "a wrong marker by command is refused");

            // The world default region has no look.
            h.m_277053_(RegionEdits.plotLook(store(h), store(h).global(), PlotLook.DEFAULT.line()).ok(),
                    "the world default has no look");
        } finally {
            // Runs even when a check above fails, so a failed run does not leave look_a in the
            // store.
            store(h).remove("look_a");
        }
        h.m_177412_();
    }

    /**
     * What a player is sent is built here, and its packet round-trips through
     * the wire and back, so the look and the price a sign reads arrive intact.
     */
    @GameTest(m_177046_ = EMPTY)
    public void players_get_the_look_of_plots_for_sale_only(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        Region sale = plot(h, "look_sale", 1, 1);
        new PlotLook("beacon", 0x7BE36B, 2f, 1f, 4).save(sale);

        // Made for sale with a price, then turned into a claim owned by the player, so it stands
        // for a plot that has just been bought.
        Region owned = plot(h, "look_owned", 8, 1);
        owned.setType(RegionType.CLAIM);
        owned.addOwner(player.m_20148_());
        // A protected region overlapping neither plot; it must be left out of the player's list
        // altogether.
        Region guarded = new Region("look_prot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 8)), h.m_177449_(new BlockPos(4, 4, 11))),
                RegionType.PROTECTED);
        store(h).add(guarded);

        try {
            // The list is built for this one player, so it can include their own claim alongside
            // plots for sale.
            List<RegionListPacket.Summary> list = RegionSync.listFor(player);

            RegionListPacket.Summary s = list.stream().filter(x -> x.id().equals("look_sale"))
                    .findFirst().orElse(null);
            h.m_246336_(s != null && new PlotLook("beacon", 0x7BE36B, 2f, 1f, 4).equals(s.look()),
                    "a plot for sale comes with its look");
            h.m_246336_(s.price().contains("100"), "and its price for the sign: " + s.price());

            RegionListPacket.Summary mine = list.stream().filter(x -> x.id().equals("look_owned"))
                    .findFirst().orElse(null);
            // The owned claim is listed but with a null look, so only plots still for sale carry a
            // marker.
            h.m_246336_(mine != null && mine.look() == null,
                    "a bought plot has no look, so it is not drawn for everyone");

            h.m_246336_(list.stream().noneMatch(x -> x.id().equals("look_prot")),
                    "players do not get other regions");

            // The packet is built with its flags false, so after decoding admin() must still read
            // false.
            RegionListPacket packet = new RegionListPacket(level.m_46472_().m_135782_(),
                    list, null, false, "", List.of(), false);
            // A plain unpooled buffer is enough to encode and decode within one test.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            RegionListPacket.encode(packet, buf);
            RegionListPacket back = RegionListPacket.decode(buf);
            // Equality of the decoded packet covers the summaries, so the look and the price are
            // checked through the wire as well as the admin flag.
            h.m_246336_(back.equals(packet) && !back.admin(),
                    "the look, the price and the admin mark survive the packet");
        } finally {
            store(h).remove("look_sale");
            store(h).remove("look_owned");
            store(h).remove("look_prot");
            player.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The buyer stands elsewhere after buying the plot, and the Teleport
     * button has to put them inside it; another player is refused.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_buyer_can_teleport_to_a_new_plot(GameTestHelper h) {
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        // The configured value is saved so the finally block can restore it after forcing it on.
        boolean claimsWere = RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.get();
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
        Region p = plot(h, "look_buy", 1, 1);
        try {
            // Money to pay for the plot with.
            BspCore.credit(buyer.f_8924_, buyer.m_20148_(), 500L, "test", ok -> {});

            // purchasePlot answers through a callback; the check reads the result right after the
            // call, so a callback that has not yet run shows as "no answer".
            AtomicReference<ClaimResult> out = new AtomicReference<>();
            Claims.INSTANCE.purchasePlot(buyer, "look_buy", out::set);
            h.m_246336_(out.get() != null && out.get().ok(),
                    "bought: " + (out.get() == null ? "no answer" : out.get().message()));

            // Far away, then be sent.
            buyer.m_6021_(h.m_177449_(new BlockPos(20, 2, 20)).m_123341_(),
                    h.m_177449_(new BlockPos(20, 2, 20)).m_123342_(),
                    h.m_177449_(new BlockPos(20, 2, 20)).m_123343_());
            // The teleport action is applied directly, as if it came from the button.
            ClaimSync.apply(buyer, ClaimActionPacket.of("teleport", "look_buy"));
            Cuboid b = p.bounds();
            // The upper bounds add 1 so a position anywhere inside the last block column still
            // counts as inside the plot.
            h.m_246336_(buyer.m_20185_() >= b.minX() && buyer.m_20185_() <= b.maxX() + 1
                            && buyer.m_20189_() >= b.minZ() && buyer.m_20189_() <= b.maxZ() + 1,
                    "the owner lands in the plot: " + buyer.m_20183_());

            // A stranger's button says no.
            String refused = ClaimSync.apply(other, ClaimActionPacket.of("teleport", "look_buy"));
            // The refusal is returned as a message rather than thrown, and the check looks for its
            // wording.
            h.m_246336_(refused != null && refused.contains("not a claim of yours"),
                    "another player may not: " + refused);
        } finally {
            // Restored before the cleanup so a failed purchase or teleport never leaves the
            // setting forced on.
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(claimsWere);
            store(h).remove("look_buy");
            buyer.m_146870_();
            other.m_146870_();
        }
        h.m_177412_();
    }
}
