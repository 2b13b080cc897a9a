/*
 * Builds and registers the player-facing /claim command tree, and turns each subcommand into a
 * call on the claim service, the region store, the selection tool or the network layer. Almost
 * every handler first resolves the sender through player(), so console or non-player senders fail
 * with NOT_A_PLAYER before any state is read. Outcomes that arrive as a ClaimResult all pass
 * through result(), which picks success or failure feedback and the command's return value. Buying
 * and enlarging open areas needs an earlier selection made with the plot tool (/claim tool), read
 * back from Selections for the same player. Purchases and enlargements report later through
 * callbacks, not through the command's return value.
 */
package com.tortavik.bsp_region_guard.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.ClaimService;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.claim.Prices;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.network.BannedListPacket;
import com.tortavik.bsp_region_guard.network.ClaimSync;
import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.protection.BannedList;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.registry.ModItems;
import com.tortavik.bsp_region_guard.selection.Selection;
import com.tortavik.bsp_region_guard.selection.Selections;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * The player-facing /claim command tree.
 */
public final class ClaimCommands {

    /**
     * Thrown by player() when the source has no ServerPlayer entity, so Brigadier reports it as a
     * command error.
     */
    private static final SimpleCommandExceptionType NOT_A_PLAYER =
            new SimpleCommandExceptionType(Component.m_237113_("Only a player can do that."));

    /** Plots for sale and open areas, for id completion. */
    private static final SuggestionProvider<CommandSourceStack> FOR_SALE = (ctx, b) -> {
        // Collects the ids of every region in the sender's level whose type is either
        // PLOT_FOR_SALE or OPEN_FOR_BUYING; all other types are left out of completion.
        List<String> ids = new ArrayList<>();
        for (Region r : RegionStore.get(ctx.getSource().m_81372_()).all())
            if (r.type() == RegionType.PLOT_FOR_SALE
                    || r.type() == RegionType.OPEN_FOR_BUYING)
                ids.add(r.id());
        // Filters the collected ids against what has been typed so far and builds the suggestions
        // from the matches.
        return SharedSuggestionProvider.m_82970_(ids, b);
    };

    /** Your own claims, for manage and enlarge/abandon. */
    private static final SuggestionProvider<CommandSourceStack> MINE = (ctx, b) -> {
        // Only a player sender has claims to offer; any other sender gets an empty suggestion
        // list, not an error.
        Entity sender = ctx.getSource().m_81373_();
        if (sender instanceof ServerPlayer sp)
            return SharedSuggestionProvider.m_82970_(
                    Claims.INSTANCE.claimsOf(sp.m_284548_(), sp.m_20148_()), b);
        return SharedSuggestionProvider.m_82970_(List.of(), b);
    };

    /**
     * Only static members, so instances are never needed.
     */
    private ClaimCommands() {}

    /**
     * Builds the whole tree on one literal and registers it once at the end, so every then() call
     * must come before the dispatcher.register line.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> claim = Commands.m_82127_("claim");

        // Everyone: what's for sale here, what it costs, your limit.
        claim.then(Commands.m_82127_("list")
                .executes(ctx -> list(ctx.getSource())));

        // Everyone: the survey tool, so a plot can be outlined before buying.
        claim.then(Commands.m_82127_("tool")
                .executes(ctx -> tool(ctx.getSource())));

        // Everyone: quote (see the price, change nothing) and buy (pay and own).
        claim.then(Commands.m_82127_("quote")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FOR_SALE)
                        .executes(ctx -> buy(ctx.getSource(), id(ctx), false))));
        // Shares the handler with quote and differs only in the buy flag, so both commands resolve
        // prices and rules the same way.
        claim.then(Commands.m_82127_("buy")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FOR_SALE)
                        .executes(ctx -> buy(ctx.getSource(), id(ctx), true))));

        // Owner: grow one of your claims over the surveyed selection.
        claim.then(Commands.m_82127_("enlarge")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MINE)
                        .executes(ctx -> enlarge(ctx.getSource(), id(ctx)))));

        // Owner: give a claim up.
        claim.then(Commands.m_82127_("abandon")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MINE)
                        .executes(ctx -> abandon(ctx.getSource(), id(ctx)))));

        // Owner: hand out and revoke member access.
        claim.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MINE)
                        .then(Commands.m_82129_("players", GameProfileArgument.m_94584_())
                                .executes(ctx -> member(ctx, true)))));
        // Same argument shape as add; the boolean passed to member() alone decides whether
        // profiles are added or removed.
        claim.then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MINE)
                        .then(Commands.m_82129_("players", GameProfileArgument.m_94584_())
                                .executes(ctx -> member(ctx, false)))));

        // Owner: change a flag value on one of your claims, within policy.
        claim.then(Commands.m_82127_("flag")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MINE)
                        .then(Commands.m_82129_("flag", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        FlagRegistry.names().stream()
                                                .filter(n -> Claims.playerMaySet(n)
                                                        || OwnerFlags.isPlayerFlag(FlagRegistry.get(n)))
                                                .toList(), b))
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(ctx -> flag(ctx.getSource(), id(ctx),
                                                StringArgumentType.getString(ctx, "flag"),
                                                StringArgumentType.getString(ctx, "value")))))));

        // Everyone: which claim you stand in (or that it's for sale, at what price).
        claim.then(Commands.m_82127_("here")
                .executes(ctx -> here(ctx.getSource())));

        // Everyone: what is banned here, or in a named region.
        claim.then(Commands.m_82127_("banned")
                .executes(ctx -> banned(ctx.getSource(), ""))
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FOR_SALE)
                        .executes(ctx -> banned(ctx.getSource(), id(ctx)))));

        // Everyone: the Land Office screen.
        claim.then(Commands.m_82127_("gui")
                .executes(ctx -> {
                    // Throws NOT_A_PLAYER for non-player sources before any screen is opened; the
                    // command then reports success whatever the screen does.
                    ClaimSync.open(player(ctx.getSource()));
                    return 1;
                }));

        dispatcher.register(claim);
    }

    /**
     * Every id-taking branch names its argument "id", so this single reader serves quote, buy,
     * enlarge, abandon, add, remove, flag and banned.
     */
    private static String id(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "id");
    }

    /**
     * The single gate for player-only commands: callers rely on the thrown exception to stop
     * before touching any player state.
     */
    private static ServerPlayer player(CommandSourceStack src) throws CommandSyntaxException {
        if (src.m_81373_() instanceof ServerPlayer sp) return sp;
        throw NOT_A_PLAYER.create();
    }

    /**
     * Maps a ClaimResult to feedback and to Brigadier's result: ok gives the message as success
     * and returns 1, otherwise the message is sent as an error and 0 is returned.
     */
    private static int result(CommandSourceStack src, ClaimResult r) {
        if (r.ok()) {
            src.m_288197_(() -> Component.m_237113_(r.message()), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_(r.message()));
        return 0;
    }

    /**
     * Lists plots for sale with size and price, open areas with per-block cost, and the player's
     * own claims with the count against the limit.
     */
    private static int list(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = player(src);
        ClaimService claims = Claims.INSTANCE;
        MutableComponent out = Component.m_237113_("");
        var plots = claims.plotsForSale(p.m_284548_());
        var open = claims.openAreas(p.m_284548_());
        var mine = claims.claimsOf(p.m_284548_(), p.m_20148_());
        // When claims are barred in this world, only the notice replaces the sale and open-area
        // sections; the player's own claims are still listed below.
        if (!claims.claimsAllowedIn(p.m_284548_())) {
            out.m_130946_("Claims are not allowed in this world.");
        } else {
            out.m_7220_(Component.m_237113_("Plots for sale: ")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_130946_(plots.isEmpty() ? "none" : "");
            // Each price looks the region up again by id to get its tier; for example a 10 x 20
            // plot shows as "  id  10 x 20  " followed by the tier-formatted price.
            for (var l : plots)
                out.m_130946_("\n  " + l.id() + "  " + l.bounds().sizeX() + " x " + l.bounds().sizeZ()
                        + "  " + Prices.text(Prices.tier(
                                RegionStore.get(p.m_284548_()).get(l.id())), l.price()));
            out.m_7220_(Component
                            .m_237113_("\nOpen areas (outline your own plot with /claim tool): ")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_130946_(open.isEmpty() ? "none" : "");
            for (var l : open)
                out.m_130946_("\n  " + l.id() + "  " + Prices.text(Prices.tier(
                        RegionStore.get(p.m_284548_()).get(l.id())), l.costPerBlock())
                                + " per block");
        }
        // Count and limit are shown together, so "(2 of 3)" means two of this player's claims
        // exist in this world against a limit of 3.
        out.m_7220_(Component.m_237113_("\nYour claims here: ")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_130946_(mine.isEmpty() ? "none" : String.join(", ", mine))
                .m_130946_(" (" + mine.size() + " of " + claims.claimLimit(p) + ")");
        src.m_288197_(() -> out, false);
        return 1;
    }

    /**
     * Refuses the tool where claims are not allowed, so no selection can be started for a world
     * that cannot hold claims.
     */
    private static int tool(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = player(src);
        if (!Claims.INSTANCE
                .claimsAllowedIn(p.m_284548_())) {
            src.m_81352_(Component.m_237113_("Claims are not allowed in this world."));
            return 0;
        }
        ItemStack wand =
                new ItemStack(
                        ModItems.REGION_WAND.get());
        // If the wand cannot be added to the inventory, the fallback call hands the same stack
        // over as a drop, so the player always receives it.
        if (!p.m_150109_().m_36054_(wand)) p.m_36176_(wand, false);
        src.m_288197_(() -> Component.m_237113_(
                        "Plot tool given. Left-click one corner, right-click the other: the "
                        + "Land Office opens with the price."),
                false);
        return 1;
    }

    /** quote = buy=false (preview the real ClaimResult, change nothing);
     *  buy = buy=true (pay and own). One resolution path for both. */
    private static int buy(CommandSourceStack src, String id, boolean buy) throws CommandSyntaxException {
        // Only a buy is blocked when command buying is not allowed for this player; quote still
        // works, since it changes nothing.
        ServerPlayer p = player(src);
        if (buy && !Claims.buysByCommand(p)) {
            src.m_81352_(Component.m_237113_(
                    "Buy at a Land Office: outline your plot with the plot tool and the "
                    + "office opens, or use a Land Office block."));
            return 0;
        }
        Region r = RegionStore.get(p.m_284548_()).get(id);
        ClaimService claims = Claims.INSTANCE;
        // An unknown id (null) or any non-open region goes the plot route below, where the service
        // decides what to report.
        if (r != null && r.type() == RegionType.OPEN_FOR_BUYING) {
            Selection sel = Selections.of(p);
            Cuboid ground = sel.cuboid();
            // The selection must be complete and made in the same dimension as the player's
            // current level; otherwise a cuboid from elsewhere could be priced or bought here.
            if (ground == null || !p.m_284548_().m_46472_().equals(sel.dimension())) {
                src.m_81352_(Component.m_237113_(
                        "Outline your plot first: /claim tool, then left-click and right-click "
                        + "the corners."));
                return 0;
            }
            if (!buy) return result(src, claims.quoteOpen(p, id,
                    ground));
            // The outcome comes back through the callback, so this command returns 1 once the
            // request is handed over, whatever the result turns out to be.
            claims.purchaseOpen(p, id, ground,
                    res -> result(src, res));
            return 1;
        }
        // Plots need no selection because the plot's own bounds are what is quoted or bought.
        if (!buy) return result(src, claims.quotePlot(p, id));
        claims.purchasePlot(p, id, res -> result(src, res));
        return 1;
    }

    /**
     * Same gating as buy: command enlarging is refused for players who must use a Land Office.
     */
    private static int enlarge(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = player(src);
        if (!Claims.buysByCommand(p)) {
            src.m_81352_(Component.m_237113_(
                    "Enlarge at a Land Office: outline the bigger plot with the plot tool "
                    + "and the office opens."));
            return 0;
        }
        Selection sel = Selections.of(p);
        Cuboid ground = sel.cuboid();
        // The selection is the complete new area, not the added part, and must be in the player's
        // current dimension.
        if (ground == null || !p.m_284548_().m_46472_().equals(sel.dimension())) {
            src.m_81352_(Component.m_237113_("Outline the new, larger plot first with the plot tool."));
            return 0;
        }
        // As with purchases, success or failure is reported later through the callback and the
        // command returns 1 right away.
        Claims.INSTANCE.enlarge(p, id, ground, r -> result(src, r));
        return 1;
    }

    private static int abandon(CommandSourceStack src, String id) throws CommandSyntaxException {
        // The service alone decides ownership and the message; this only maps its ClaimResult.
        return result(src, Claims.INSTANCE.abandon(player(src), id));
    }

    /**
     * Adds or removes every resolved profile as a member of the given region, counting only the
     * changes that actually happened.
     */
    private static int member(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        ServerPlayer p = player(ctx.getSource());
        RegionStore store = RegionStore.get(p.m_284548_());
        Region r = store.get(id(ctx));
        // An unknown id and a region the caller may not manage get the same reply, so the message
        // does not tell them apart.
        if (r == null || !Claims.mayManage(p, r)) {
            ctx.getSource().m_81352_(Component.m_237113_("That is not a claim of yours."));
            return 0;
        }
        int n = 0;
        for (GameProfile gp : GameProfileArgument.m_94590_(ctx, "players")) {
            if (gp.getId().equals(p.m_20148_())) continue; // the caller is never changed
            // addMember and removeMember report whether anything changed; profiles already in (or
            // already absent) do not count toward n.
            if (add ? r.addMember(gp.getId()) : r.removeMember(gp.getId())) n++;
        }
        // Runs even when n is 0, so the store is told about the region after every call that got
        // this far.
        store.touch(r);
        // The lambda needs an effectively final copy, as n is still being changed in the loop
        // above.
        int count = n;
        ctx.getSource().m_288197_(
                () -> Component.m_237113_(count + (add ? " added to " : " removed from ") + r.id() + "."),
                false);
        return 1;
    }

    /** "members" or "<value> members" sets the members' value; "clear" resets it. */
    private static int flag(CommandSourceStack src, String id, String flagName, String value)
            throws CommandSyntaxException {
        // A trailing "members" word, alone or after a value, routes to the members' value; any
        // other text sets the player value, and "clear" maps to an empty string to reset.
        String v = value.trim();
        boolean forMembers = v.toLowerCase(Locale.ROOT).endsWith(" members")
                || v.equalsIgnoreCase("members");
        if (forMembers) {
            // Strips the 7 letters of "members" and trims: "deny members" (12 chars) gives "deny";
            // "members" alone (7 chars) gives an empty value, as clear does.
            String rest = v.length() > 7 ? v.substring(0, v.length() - 7).trim() : "";
            return result(src, Claims.INSTANCE.setMemberFlag(
                    player(src), id, flagName, rest.equalsIgnoreCase("clear") ? "" : rest));
        }
        return result(src, Claims.INSTANCE.setPlayerFlag(
                player(src), id, flagName, v.equalsIgnoreCase("clear") ? "" : value));
    }

    /** Shows what is banned in the current or a named region. A non-empty
     *  list is sent to the player as a packet. */
    private static int banned(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = player(src);
        // An empty id asks about the player's position, otherwise the named region; a null packet
        // means nothing could be resolved.
        BannedListPacket list = id.isEmpty()
                ? BannedList.here(p, BannedListPacket.OPEN)
                : BannedList.region(p, id, BannedListPacket.OPEN);
        if (list == null) {
            src.m_81352_(Component.m_237113_("No region called " + id + "."));
            return 0;
        }
        // A list with no entries is answered in chat rather than sent as an empty packet.
        if (!list.any()) {
            src.m_288197_(() -> Component.m_237113_(
                    id.isEmpty() ? "Nothing is banned here."
                                 : "Nothing is banned in " + list.regionName() + "."),
                    false);
            return 1;
        }
        // The non-empty list goes to the client as a packet, so no chat text is produced here.
        RegionNetwork.sendTo(p, list);
        return 1;
    }

    private static int here(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = player(src);
        // Checks the regions at the player's block position in the store's order and answers for
        // the first claim, plot for sale or open area; regions of other types are passed over.
        for (Region r : RegionStore.get(p.m_284548_()).at(p.m_20183_())) {
            if (r.type() == RegionType.CLAIM) {
                // Owner is checked before member, so an owner who is also listed as a member is
                // shown as "(yours)".
                src.m_288197_(() -> Component.m_237113_("You are in " + r.id()
                        + (r.isOwner(p.m_20148_()) ? " (yours)"
                        : r.isMember(p.m_20148_()) ? " (you are a member)" : "")), false);
                return 1;
            }
            if (r.type() == RegionType.PLOT_FOR_SALE) {
                src.m_288197_(() -> Component.m_237113_(r.id() + " is for sale: "
                        + Prices.text(Prices.tier(r),
                                ClaimData.price(r))
                        + ". /claim buy " + r.id()), false);
                return 1;
            }
            if (r.type() == RegionType.OPEN_FOR_BUYING) {
                src.m_288197_(() -> Component.m_237113_(
                        "Open area " + r.id() + ": "
                        + Prices.text(Prices.tier(r),
                                ClaimData.costPerBlock(r))
                        + " per block. /claim tool to outline a plot."), false);
                return 1;
            }
        }
        // Reached when no covering region has one of the three types; it still counts as success.
        src.m_288197_(() -> Component.m_237113_("No claim here."), false);
        return 1;
    }

}
