/*
 * Builds the /rg command tree for a server, with /regionguard as an alias, and turns each command
 * into a call on the region, claim, mine, storage and border services. Most handlers follow one
 * path: take the world from the command source, look up its RegionStore, resolve the typed id
 * through region(), pass the work to RegionEdits, and reply through answer(), which sends the
 * edit's message as a success (result 1) or a failure (result 0). Nothing is cached between
 * commands: the store is fetched again from the source's level on every run, so each command acts
 * on the world the sender is in. register() must add the rg node to the dispatcher before the
 * alias, because the alias redirects to that node by looking it up.
 */
package com.tortavik.bsp_region_guard.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.ClaimWipe;
import com.tortavik.bsp_region_guard.claim.PlotBlocks;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.claim.Prices;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.network.PlotMapSync;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.selection.Selection;
import com.tortavik.bsp_region_guard.selection.Selections;
import com.tortavik.bsp_region_guard.storage.RegionMirror;
import com.tortavik.bsp_region_guard.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** The {@code /rg} command tree, for operators and BSP Core admins. */
public final class RegionCommands {

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private RegionCommands() {}

	/** Show a {@link PlotMap} result: the message to the source, a failure for a no. */
	private static int plotResult(CommandSourceStack src, PlotMap.Result r) {
		// Returns 1 for a yes and 0 for a no, like ok and fail, but the success is sent with false
		// as the second argument where ok passes true.
		if (r.ok()) {
			src.m_288197_(() -> Component.m_237113_(r.message()), false);
			return 1;
		}
		src.m_81352_(Component.m_237113_(r.message()));
		return 0;
	}

	/**
	 * Thrown by player() when the source's entity is not a ServerPlayer, so any command that needs
	 * a position, an inventory or a selection ends with this message as a command error.
	 */
	private static final SimpleCommandExceptionType NOT_A_PLAYER =
			new SimpleCommandExceptionType(Component.m_237113_("Only a player can do that."));

	/**
	 * Suggests the ids of the store for the sender's own level, so ids are suggested per world and
	 * the same typed id can mean a different region in another dimension.
	 */
	private static final SuggestionProvider<CommandSourceStack> REGION_IDS = (ctx, b) ->
			SharedSuggestionProvider.m_82970_(RegionStore.get(ctx.getSource().m_81372_()).ids(), b);

	/**
	 * Suggests every flag name the registry reports; nothing is filtered by region.
	 */
	private static final SuggestionProvider<CommandSourceStack> FLAG_NAMES = (ctx, b) ->
			SharedSuggestionProvider.m_82970_(FlagRegistry.names(), b);

	/**
	 * Depends on the "flag" argument already typed before it. An unknown flag name gives only
	 * "clear"; a known one gives its own suggestions plus "clear". The list is copied into a new
	 * ArrayList so "clear" can be appended without touching the list the flag returns.
	 */
	private static final SuggestionProvider<CommandSourceStack> FLAG_VALUES = (ctx, b) -> {
		String flagName = StringArgumentType.getString(ctx, "flag");
		Flag<?> flag = FlagRegistry.get(flagName);
		List<String> out = new ArrayList<>(flag == null ? List.of() : flag.suggestions());
		out.add("clear");
		return SharedSuggestionProvider.m_82970_(out, b);
	};

	/**
	 * A fixed list of five type keys. It only guides typing: type() passes whatever word was
	 * entered to RegionEdits.type, which decides whether the key is valid.
	 */
	private static final SuggestionProvider<CommandSourceStack> TYPES = (ctx, b) ->
			SharedSuggestionProvider.m_82970_(List.of("protected", "plot_for_sale", "open_for_buying", "claim", "mine"), b);

	/**
	 * Event hook for command registration; it only hands the event's dispatcher to register().
	 */
	public static void onRegister(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	/**
	 * Adds every branch to one rg builder and registers it, then registers the alias. Adding a
	 * branch after the dispatcher.register call would leave it out of the tree.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// A source passes when it has permission level 2. Otherwise it passes only if its entity
		// is a ServerPlayer that BspCore counts as an admin, so a lower-level source with no
		// player entity is refused. The alias copies this requirement.
		LiteralArgumentBuilder<CommandSourceStack> rg = Commands.m_82127_("rg")
				.requires(src -> {
					if (src.m_6761_(2)) return true;
					return src.m_81373_() instanceof ServerPlayer p && BspCore.isAdmin(p);
				});

		// Selection tools.
		rg.then(Commands.m_82127_("wand").executes(ctx -> wand(ctx.getSource())));
		// pos1 and pos2 use the block the player stands in, not the block they look at.
		rg.then(Commands.m_82127_("pos1").executes(ctx -> pos(ctx.getSource(), true)));
		rg.then(Commands.m_82127_("pos2").executes(ctx -> pos(ctx.getSource(), false)));
		// Loads a region's corners into the player's selection so they can be adjusted and written
		// back with redefine.
		rg.then(Commands.m_82127_("select")
				.then(id().executes(ctx -> select(ctx.getSource(), id(ctx)))));

		// Creating and editing.
		for (String name : new String[] {"define", "create"}) {
			// define and create are the same command. Without a priority argument the region is
			// created with priority 0.
			rg.then(Commands.m_82127_(name)
					.then(id().executes(ctx -> define(ctx.getSource(), id(ctx), 0))
							.then(Commands.m_82129_("priority", IntegerArgumentType.integer())
									.executes(ctx -> define(ctx.getSource(), id(ctx),
											IntegerArgumentType.getInteger(ctx, "priority"))))));
		}
		// Two redefine forms: from the wand selection, or from explicit corners.
		rg.then(Commands.m_82127_("redefine")
				.then(id().executes(ctx -> redefine(ctx.getSource(), id(ctx)))
						.then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
								.then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
										.executes(ctx -> redefine(ctx.getSource(), id(ctx),
												Cuboid.of(BlockPosArgument.m_264582_(ctx, "from"),
														BlockPosArgument.m_264582_(ctx, "to"))))))));
		// Stretch a region, or the current selection, vertically.
		rg.then(Commands.m_82127_("vfill")
				.executes(ctx -> answer(ctx.getSource(),
						RegionEdits.verticalFillSelection(player(ctx.getSource()))))
				.then(id().executes(ctx -> answer(ctx.getSource(),
						RegionEdits.verticalFill(ctx.getSource().m_81372_(),
								RegionStore.get(ctx.getSource().m_81372_()),
								region(ctx.getSource(), id(ctx)))))));
		// Resolves the region first, so an unknown id fails with region()'s message before
		// RegionEdits.remove runs.
		rg.then(Commands.m_82127_("remove")
				.then(id().executes(ctx -> remove(ctx.getSource(), id(ctx)))));

		// Looking around.
		rg.then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())));
		// Without an id, info runs here() instead and therefore needs a player; with an id it
		// works from any source.
		rg.then(Commands.m_82127_("info")
				.executes(ctx -> here(ctx.getSource()))
				.then(id().executes(ctx -> info(ctx.getSource(), id(ctx)))));
		// Lists the regions at the player's block position.
		rg.then(Commands.m_82127_("here").executes(ctx -> here(ctx.getSource())));

		// Flags.
		rg.then(Commands.m_82127_("flags").executes(ctx -> flags(ctx.getSource())));
				// Three depths. The id and flag name alone show the flag; adding a value sets it.
				// The value is a greedy string, so it may hold spaces and must stay the last
				// argument.
				rg.then(Commands.m_82127_("flag")
								.then(id().then(Commands.m_82129_("flag", StringArgumentType.word())
														.suggests(FLAG_NAMES)
												.executes(ctx -> showFlag(ctx.getSource(), id(ctx),
																StringArgumentType.getString(ctx, "flag")))
										.then(Commands.m_82129_("value", StringArgumentType.greedyString())
														.suggests(FLAG_VALUES)
														.executes(ctx -> setFlag(ctx.getSource(), id(ctx),
																StringArgumentType.getString(ctx, "flag"),
																StringArgumentType.getString(ctx, "value")))))));

		// Owners and members.
		rg.then(people("addowner", true, true));
		// The first boolean chooses owners or members, the second chooses adding or removing; the
		// four literals cover all four combinations.
		rg.then(people("removeowner", true, false));
		// Members are added with owners=false, add=true.
		rg.then(people("addmember", false, true));
		// Members are removed with owners=false, add=false.
		rg.then(people("removemember", false, false));
		// Ranks are single words, checked against LuckPerms groups by the rest of the mod.
		rg.then(Commands.m_82127_("addrank")
				.then(id().then(Commands.m_82129_("rank", StringArgumentType.word())
						.executes(ctx -> rank(ctx.getSource(), id(ctx),
								StringArgumentType.getString(ctx, "rank"), true)))));
		// Mirrors addrank, with add=false.
		rg.then(Commands.m_82127_("removerank")
				.then(id().then(Commands.m_82129_("rank", StringArgumentType.word())
						.executes(ctx -> rank(ctx.getSource(), id(ctx),
								StringArgumentType.getString(ctx, "rank"), false)))));

		// Structure.
		rg.then(Commands.m_82127_("priority")
				.then(id().then(Commands.m_82129_("priority", IntegerArgumentType.integer())
						.executes(ctx -> priority(ctx.getSource(), id(ctx),
								IntegerArgumentType.getInteger(ctx, "priority"))))));
		// The parent id is suggested from this world's ids but passed as raw text, so
		// RegionEdits.parent, not region(), decides what an unknown parent means.
		rg.then(Commands.m_82127_("parent")
				.then(id().then(Commands.m_82129_("parent", StringArgumentType.word())
						.suggests(REGION_IDS)
						.executes(ctx -> parent(ctx.getSource(), id(ctx),
								StringArgumentType.getString(ctx, "parent"))))));
		// The type word goes to RegionEdits.type along with the level, since a type change can
		// need the world as well as the store.
		rg.then(Commands.m_82127_("type")
				.then(id().then(Commands.m_82129_("type", StringArgumentType.word())
						.suggests(TYPES)
						.executes(ctx -> type(ctx.getSource(), id(ctx),
								StringArgumentType.getString(ctx, "type"))))));
		// Greedy string, so a display name may contain spaces. The id stays the same; info shows
		// the name only when it differs from the id.
		rg.then(Commands.m_82127_("rename")
				.then(id().then(Commands.m_82129_("name", StringArgumentType.greedyString())
						.executes(ctx -> rename(ctx.getSource(), id(ctx),
								StringArgumentType.getString(ctx, "name"))))));
		// Needs a player, because the player is the one moved.
		rg.then(Commands.m_82127_("teleport")
				.then(id().executes(ctx -> teleport(ctx.getSource(), id(ctx)))));
		// Only BSP Core admins can toggle this; see bypass().
		rg.then(Commands.m_82127_("bypass").executes(ctx -> bypass(ctx.getSource())));

		// The world border, and the links between this world's edges and other worlds.
		rg.then(Commands.m_82127_("border")
				.executes(ctx -> border(ctx.getSource()))
				.then(Commands.m_82127_("off")
						.executes(ctx -> answer(ctx.getSource(),
								RegionEdits.borderOff(ctx.getSource().m_81372_()))))
				.then(Commands.m_82127_("links")
						.executes(ctx -> borderLinks(ctx.getSource())))
				.then(Commands.m_82127_("unlink")
						.then(Commands.m_82129_("side", StringArgumentType.word())
								.suggests(SIDES)
								.executes(ctx -> answer(ctx.getSource(),
										RegionEdits.edgeUnlink(ctx.getSource().m_81372_(),
												StringArgumentType.getString(ctx, "side"))))))
				.then(Commands.m_82127_("link")
						// Joins one of this world's edges to an edge of a world
						// on a server of the network.
						.then(Commands.m_82129_("side", StringArgumentType.word())
								.suggests(SIDES)
								.then(Commands.m_82129_("server", StringArgumentType.word())
										.suggests(NETWORK_SERVERS)
										.then(Commands.m_82129_("world", StringArgumentType.string())
												.then(Commands.m_82129_("theirSide", StringArgumentType.word())
														.suggests(SIDES)
														.executes(ctx -> answer(ctx.getSource(),
																RegionEdits.edgeLink(ctx.getSource().m_81372_(),
																		StringArgumentType.getString(ctx, "side"),
																		StringArgumentType.getString(ctx, "server"),
																		StringArgumentType.getString(ctx, "world"),
																		StringArgumentType.getString(ctx, "theirSide")))))))))
				.then(Commands.m_82127_("set")
						.then(Commands.m_82129_("width", IntegerArgumentType.integer(16, 59_999_968))
								.executes(ctx -> answer(ctx.getSource(),
										RegionEdits.border(ctx.getSource().m_81372_(),
												IntegerArgumentType.getInteger(ctx, "width"), 0, 0)))
								.then(Commands.m_82129_("centerX", DoubleArgumentType.doubleArg())
										.then(Commands.m_82129_("centerZ", DoubleArgumentType.doubleArg())
												.executes(ctx -> answer(ctx.getSource(),
														RegionEdits.border(ctx.getSource().m_81372_(),
																IntegerArgumentType.getInteger(ctx, "width"),
																DoubleArgumentType.getDouble(ctx, "centerX"),
																DoubleArgumentType.getDouble(ctx, "centerZ")))))))));

		// BSP-Core economy: list a plot for sale, or open an area for anyone
		// to buy into.
		rg.then(Commands.m_82127_("sale")
				.then(id().then(Commands.m_82129_("price", LongArgumentType.longArg(0))
						.executes(ctx -> sale(ctx.getSource(), id(ctx), LongArgumentType.getLong(ctx, "price"))))));
		// The short form passes 0 and 0 for the plot size limits. open() only applies sizes when
		// the opening succeeds with a cost above 0, so a cost of 0 never touches sizes.
		rg.then(Commands.m_82127_("open")
				.then(id().then(Commands.m_82129_("costPerBlock", LongArgumentType.longArg(0))
						.executes(ctx -> open(ctx.getSource(), id(ctx), LongArgumentType.getLong(ctx, "costPerBlock"), 0, 0))
						.then(Commands.m_82129_("minSize", IntegerArgumentType.integer(1))
								.then(Commands.m_82129_("maxSize", IntegerArgumentType.integer(1))
										.executes(ctx -> open(ctx.getSource(), id(ctx),
												LongArgumentType.getLong(ctx, "costPerBlock"),
												IntegerArgumentType.getInteger(ctx, "minSize"),
												IntegerArgumentType.getInteger(ctx, "maxSize"))))))));
		// The BSP Core coin tier a claim is priced in.
		rg.then(Commands.m_82127_("cointier")
				.then(id().then(Commands.m_82129_("tier", StringArgumentType.word())
						.suggests((c, b) -> {
							// The coin tiers from BSP Core are copied into a new list so "default"
							// can be added as an extra choice.
							java.util.List<String> tiers = new java.util.ArrayList<>(BspCore.coinTiers());
							// "default" is passed to RegionEdits.coinTier as a plain word like any
							// tier.
							tiers.add("default");
							return SharedSuggestionProvider.m_82970_(tiers, b);
						})
						.executes(ctx -> answer(ctx.getSource(),
								RegionEdits.coinTier(RegionStore.get(ctx.getSource().m_81372_()),
										region(ctx.getSource(), id(ctx)),
										StringArgumentType.getString(ctx, "tier")))))));
		// How a plot is shown. Each part (marker, colour, size, namesize,
		// height) is set on its own.
		rg.then(Commands.m_82127_("look")
				.then(id()
						.executes(ctx -> ok(ctx.getSource(), id(ctx) + " shows "
								+ RegionEdits.lookText(PlotLook.of(region(ctx.getSource(), id(ctx)))) + "."))
						.then(Commands.m_82129_("part", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82970_(
										List.of("marker", "colour", "size", "namesize", "height"), b))
								.then(Commands.m_82129_("value", StringArgumentType.greedyString())
										.suggests((c, b) -> SharedSuggestionProvider.m_82970_(PlotLook.MARKERS, b))
										.executes(ctx -> answer(ctx.getSource(),
												RegionEdits.plotLookPart(RegionStore.get(ctx.getSource().m_81372_()),
														region(ctx.getSource(), id(ctx)),
														StringArgumentType.getString(ctx, "part"),
														StringArgumentType.getString(ctx, "value"))))))));
		// How many plots one player may own inside a region.
		rg.then(Commands.m_82127_("plotlimit")
				.then(id()
						.executes(ctx -> {
							// A negative limit means none is set. For example 1 prints "A player
							// may own 1 plot inside …", 2 prints "2 plots", and -1 prints "No plot
							// limit on …".
							int n = ClaimData.plotLimit(region(ctx.getSource(), id(ctx)));
							// The reply goes through ok, so this read-only query counts as a
							// success with result 1.
							return ok(ctx.getSource(), n < 0
									? "No plot limit on " + id(ctx) + "."
									: "A player may own " + n + " plot" + (n == 1 ? "" : "s") + " inside " + id(ctx) + ".");
						})
						.then(Commands.m_82129_("limit", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("none", "1", "2", "3"), b))
								.executes(ctx -> answer(ctx.getSource(),
										RegionEdits.plotLimit(RegionStore.get(ctx.getSource().m_81372_()),
												region(ctx.getSource(), id(ctx)),
												StringArgumentType.getString(ctx, "limit")))))));
		// Set a line of flags for the plots inside a region.
		rg.then(Commands.m_82127_("plotflags")
				.then(id().then(Commands.m_82129_("flags", StringArgumentType.greedyString())
						.executes(ctx -> plotFlags(ctx.getSource(), id(ctx), StringArgumentType.getString(ctx, "flags"))))));
		// Mines: regions filled from a weighted block table.
		rg.then(Commands.m_82127_("mine")
				.then(Commands.m_82127_("create").then(id()
						.executes(ctx -> mineCreate(ctx.getSource(), id(ctx)))))
				.then(Commands.m_82127_("add").then(id()
						.then(Commands.m_82129_("block", ResourceLocationArgument.m_106984_())
								.suggests((c, b) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.BLOCKS.getKeys(), b))
								.then(Commands.m_82129_("weight", IntegerArgumentType.integer(0, 1_000_000))
										.executes(ctx -> mineAdd(ctx.getSource(), id(ctx),
												ResourceLocationArgument.m_107011_(ctx, "block"),
												IntegerArgumentType.getInteger(ctx, "weight")))))))
				.then(Commands.m_82127_("remove").then(id()
						.then(Commands.m_82129_("block", ResourceLocationArgument.m_106984_())
								.executes(ctx -> mineAdd(ctx.getSource(), id(ctx),
										ResourceLocationArgument.m_107011_(ctx, "block"), 0)))))
				.then(Commands.m_82127_("interval").then(id()
						.then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
								.executes(ctx -> mineInterval(ctx.getSource(), id(ctx),
										IntegerArgumentType.getInteger(ctx, "seconds"))))))
				.then(Commands.m_82127_("spawn").then(id()
						.executes(ctx -> mineSpawn(ctx.getSource(), id(ctx)))))
				.then(Commands.m_82127_("shell").then(id()
						.then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 64))
								.executes(ctx -> mineShell(ctx.getSource(), id(ctx),
										IntegerArgumentType.getInteger(ctx, "radius"))))))
				.then(Commands.m_82127_("reset").then(id()
						.executes(ctx -> mineReset(ctx.getSource(), id(ctx)))))
				.then(Commands.m_82127_("info").then(id()
						.executes(ctx -> mineInfo(ctx.getSource(), id(ctx))))));
		// Triggers: what a region does when a player enters or leaves it, on
		// a timer, or as the server shuts down.
		rg.then(Commands.m_82127_("trigger")
				.then(Commands.m_82127_("list").then(id()
						.executes(ctx -> triggerList(ctx.getSource(), id(ctx)))))
				.then(Commands.m_82127_("remove").then(id()
						.then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
								.executes(ctx -> triggerRemove(ctx.getSource(), id(ctx),
										IntegerArgumentType.getInteger(ctx, "index"))))))
				.then(Commands.m_82127_("add").then(id()
						.then(Commands.m_82129_("cause", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82970_(
										List.of("enter", "exit", "timer", "shutdown"), b))
								.then(Commands.m_82129_("destination", StringArgumentType.greedyString())
										.suggests(RegionCommands::suggestDestination)
										.executes(ctx -> triggerAdd(ctx.getSource(), id(ctx),
												StringArgumentType.getString(ctx, "cause"),
												StringArgumentType.getString(ctx, "destination"))))))));
		// Shared storage.
		rg.then(Commands.m_82127_("storage")
				.then(Commands.m_82127_("status").executes(ctx -> {
					// active() is null when shared storage is off, and the reply then names
					// storage.mode = none.
					RegionMirror m = RegionMirror.active();
					return ok(ctx.getSource(), m == null ? "Shared storage is off (storage.mode = none)."
							: m.status());
				}))
				.then(Commands.m_82127_("sync").executes(ctx -> {
					// Shared storage must be on before a reconcile is started.
					RegionMirror m = RegionMirror.active();
					if (m == null) return fail(ctx.getSource(), "Shared storage is off.");
					// Reconciles only the sender's level. The reply does not carry reconcile's
					// outcome and points to the log instead.
					m.reconcile(ctx.getSource().m_81372_());
					return ok(ctx.getSource(), "Reconciling "
							+ ctx.getSource().m_81372_().m_46472_().m_135782_() + " with the database; see the log.");
				}))
				.then(Commands.m_82127_("servers").executes(ctx -> {
					// The per-server counts arrive through a callback; the reply is sent from
					// inside it.
					RegionMirror m = RegionMirror.active();
					if (m == null) return fail(ctx.getSource(), "Shared storage is off.");
					// The source is taken into a local so the callback can reply to it without the
					// command context.
					CommandSourceStack src = ctx.getSource();
					// The callback builds and sends the whole reply. The command returns 1 whether
					// or not the counts have arrived yet.
					m.countByServer(counts -> {
						StringBuilder sb = new StringBuilder("Regions per server:");
						// Each server gets its own line; the one whose id equals m.serverId() is
						// marked as this server.
						counts.forEach((server, n) -> sb.append("\n  ").append(server)
								.append(server.equals(m.serverId()) ? " (this server)" : "")
								.append(": ").append(n));
						// An empty count map gives a fixed message instead of the bare heading.
						src.m_288197_(() -> Component.m_237113_(
								counts.isEmpty() ? "No regions in the database yet." : sb.toString()), false);
					});
					return 1;
				})));
		// Bought plots: listing, the PvP world rule, wiping and backups.
		rg.then(Commands.m_82127_("claims")
				.then(Commands.m_82127_("list").executes(ctx -> claimsList(ctx.getSource())))
				// Whether plots may be bought in a PvP world, set per world over
				// the config.
				.then(Commands.m_82127_("pvp")
						.executes(ctx -> ok(ctx.getSource(), plotRuleText(ctx.getSource().m_81372_())))
						.then(Commands.m_82129_("rule", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82970_(
										List.of("allow", "deny", "default"), b))
								.executes(ctx -> answer(ctx.getSource(),
										RegionEdits.plotsInPvp(ctx.getSource().m_81372_(),
												StringArgumentType.getString(ctx, "rule"))))))
				.then(Commands.m_82127_("wipe")
						// Asked for twice: the second time with a code.
						.executes(ctx -> ok(ctx.getSource(),
								ClaimWipe.request(player(ctx.getSource()),
										ctx.getSource().m_81372_())))
						.then(Commands.m_82129_("code", StringArgumentType.word())
								.executes(ctx -> ok(ctx.getSource(),
										ClaimWipe.confirm(player(ctx.getSource()),
												ctx.getSource().m_81372_(),
												StringArgumentType.getString(ctx, "code"))))))
				// Claim backups, and restoring one.
				.then(Commands.m_82127_("backups")
						.executes(ctx -> {
							// ClaimWipe.backups gives the file names that restore accepts, and the
							// same list feeds restore's suggestions.
							java.util.List<String> files =
									ClaimWipe.backups(ctx.getSource().m_81377_());
							return ok(ctx.getSource(), files.isEmpty() ? "No claim backups."
									: "Claim backups, newest first: " + String.join(", ", files));
						}))
				.then(Commands.m_82127_("restore")
						.then(Commands.m_82129_("file", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82970_(
										ClaimWipe.backups(c.getSource().m_81377_()), b))
								.executes(ctx -> ok(ctx.getSource(),
										ClaimWipe.restore(player(ctx.getSource()),
												StringArgumentType.getString(ctx, "file")))))));
		// LuckPerms: the groups ranks are checked against. Without LuckPerms
		// every rank check is skipped; offline players are not loaded.
		rg.then(Commands.m_82127_("ranks")
				.executes(ctx -> {
					// LuckPermsBridge answers whether LuckPerms is present; when it is absent the
					// reply says rank checks are skipped and no group names are printed.
					boolean present = LuckPermsBridge.isPresent();
					java.util.List<String> groups = LuckPermsBridge.groupNames();
					return ok(ctx.getSource(), "LuckPerms: " + (present ? "found" : "not found")
							+ (present ? ". Groups: " + (groups.isEmpty() ? "none loaded" : String.join(", ", groups))
									: ". Rank checks are skipped."));
				})
				.then(Commands.m_82129_("players", net.minecraft.commands.arguments.GameProfileArgument.m_94584_())
						.executes(ctx -> {
							// One entry per player, joined by "; ". The separator is left off
							// while the builder is still empty, so none leads.
							StringBuilder sb = new StringBuilder();
							for (var gp : net.minecraft.commands.arguments.GameProfileArgument
									.m_94590_(ctx, "players")) {
								// An empty group set gives the "no groups loaded" text, which also
								// covers offline players, since their groups are not loaded.
								java.util.Set<String> groups = LuckPermsBridge.groupsOf(gp.getId());
								// For example, players A with groups x and y and B with none give
								// "A: x, y; B: no groups loaded (offline players are not loaded)".
								sb.append(sb.length() == 0 ? "" : "; ").append(gp.getName()).append(": ")
										.append(groups.isEmpty() ? "no groups loaded (offline players are not loaded)"
												: String.join(", ", groups));
							}
							return ok(ctx.getSource(), sb.toString());
						})));
		// The plot map, for BSP Core admins only.
		rg.then(Commands.m_82127_("plotmap")
				.executes(ctx -> {
					// A stricter gate than the /rg requirement: a level-2 operator who is not a
					// BSP Core admin reaches this node but is refused here.
					ServerPlayer p = player(ctx.getSource());
					if (!BspCore.isAdmin(p)) {
						ctx.getSource().m_81352_(Component.m_237113_("Only BSP-Core admins can use the plot map."));
						return 0;
					}
					// Only opens the map for this player; the map itself is driven by PlotMapSync.
					PlotMapSync.open(p);
					return 1;
				}));
		// Same as /rg plotmap.
		rg.then(Commands.m_82127_("map")
				.executes(ctx -> {
					// A copy of plotmap under a shorter literal; a change to either gate has to be
					// made to both.
					ServerPlayer p = player(ctx.getSource());
					if (!BspCore.isAdmin(p)) {
						ctx.getSource().m_81352_(Component.m_237113_("Only BSP-Core admins can use the plot map."));
						return 0;
					}
					PlotMapSync.open(p);
					return 1;
				}));
		// Block backups of single plots.
		rg.then(Commands.m_82127_("plot")
				.then(Commands.m_82127_("backup").then(id()
						.executes(ctx -> plotResult(ctx.getSource(),
								PlotMap.backup(player(ctx.getSource()), id(ctx))))))
				.then(Commands.m_82127_("backups").then(id()
						.executes(ctx -> {
							// Lists the block backups of one plot id. The id is not resolved
							// through region(), so an id with no region still lists any backups.
							java.util.List<String> files =
									PlotBlocks.backups(ctx.getSource().m_81377_(), id(ctx));
							ctx.getSource().m_288197_(() -> Component.m_237113_(
									files.isEmpty() ? "No backups of " + id(ctx) + " yet."
											: "Backups of " + id(ctx) + ", newest first:\n  "
													+ String.join("\n  ", files)), false);
							// The command result is the number of backups, so it is 0 when there
							// are none even though the reply is a normal message.
							return files.size();
						})))
				.then(Commands.m_82127_("restore")
						.then(Commands.m_82129_("file", StringArgumentType.string())
								.executes(ctx -> plotResult(ctx.getSource(),
										PlotMap.restore(player(ctx.getSource()),
												StringArgumentType.getString(ctx, "file")))))));
        // Opens the region GUI for the player and always returns 1; player() rejects a non-player
        // source before anything is opened.
        rg.then(Commands.m_82127_("gui")
                .executes(ctx -> { RegionSync.open(player(ctx.getSource())); return 1; }));

		// Must come before the alias: the redirect below finds the rg node by name in the
		// dispatcher's root, and that node only exists once this call has run.
		dispatcher.register(rg);
		// /regionguard redirects to the same tree.
		dispatcher.register(Commands.m_82127_("regionguard")
				.requires(rg.getRequirement())
				.redirect(dispatcher.getRoot().getChild("rg")));
	}

	// ---- building blocks --------------------------------------------------

	private static LiteralArgumentBuilder<CommandSourceStack> people(String literal, boolean owners, boolean add) {
		// Each literal gets its own copy of the owners and add booleans, so one builder method
		// serves all four people commands.
		return Commands.m_82127_(literal)
				.then(id().then(Commands.m_82129_("players", GameProfileArgument.m_94584_())
						.executes(ctx -> people(ctx.getSource(), id(ctx),
								GameProfileArgument.m_94590_(ctx, "players"), owners, add))));
	}

	/**
	 * Every id argument is a single word named "id" and suggested from this world's ids, so an id
	 * with spaces cannot be typed.
	 */
	private static RequiredArgumentBuilder<CommandSourceStack, String> id() {
		return Commands.m_82129_("id", StringArgumentType.word()).suggests(REGION_IDS);
	}

	/**
	 * Reads the argument that id() declares; the two must keep the same name.
	 */
	private static String id(CommandContext<CommandSourceStack> ctx) {
		return StringArgumentType.getString(ctx, "id");
	}

	/**
	 * Any source whose entity is not a ServerPlayer gets NOT_A_PLAYER as a command error rather
	 * than a null.
	 */
	private static ServerPlayer player(CommandSourceStack src) throws CommandSyntaxException {
		if (src.m_81373_() instanceof ServerPlayer p) return p;
		throw NOT_A_PLAYER.create();
	}

	/**
	 * Resolves ids only in the sender's level.
	 */
	private static Region region(CommandSourceStack src, String id) throws CommandSyntaxException {
		RegionStore store = RegionStore.get(src.m_81372_());
		// "__global__" in any letter case means the world default region and is checked before a
		// normal lookup.
		if (id.equalsIgnoreCase("__global__")) return store.global();
		Region r = store.get(id);
		if (r == null) {
			// An unknown id becomes a command error, so callers never see null and RegionEdits is
			// never called with a missing region.
			throw new SimpleCommandExceptionType(Component.m_237113_("No region named '" + id + "' in this world. Use /rg list.")).create();
		}
		return r;
	}

	/** What a bought plot cost: in pieces, in coins, or both. */
	private static String paid(Region r) {
		// Coins of 0 or less show only the pieces, even when the pieces are 0 too. For example
		// pieces 500 and coins 0 show money(500), pieces 0 and coins 3 show only worthText(3), and
		// pieces 500 and coins 3 show both joined by " + ".
		long pieces = ClaimData.boughtFor(r);
		long coins = ClaimData.boughtCoins(r);
		if (coins <= 0) return BspCore.money(pieces);
		String c = Prices.worthText(coins);
		return pieces > 0 ? BspCore.money(pieces) + " + " + c : c;
	}

	/** Whether plots may be bought in this world, with the reason, for /rg claims pvp. */
	private static String plotRuleText(ServerLevel level) {
		// A switch expression with no default branch, so every constant TotemRule.plotRule can
		// return needs a case here or the code will not compile.
		String world = level.m_46472_().m_135782_().toString();
		return switch (TotemRule.plotRule(level)) {
			case NOT_PVP -> "Plots are allowed in " + world + ": it is not a PvP world.";
			case PVP_DENIED -> "Plots are allowed in " + world + ": pvp is denied on the world default.";
			case WORLD_ALLOWS -> "Plots are allowed in " + world + " (set on this world, /rg claims pvp default to follow the config).";
			case CONFIG_ALLOWS -> "Plots are allowed in " + world + " (claims.allowInPvpWorlds in the config).";
			case WORLD_REFUSES -> "Plots are refused in " + world + ", a PvP world (set on this world).";
			case CONFIG_REFUSES -> "Plots are refused in " + world + ", a PvP world (the config). /rg claims pvp allow to allow them here.";
		};
	}

	/**
	 * Every use of ok counts as a success with result 1, and true is passed as the second
	 * argument.
	 */
	private static int ok(CommandSourceStack src, String message) {
		src.m_288197_(() -> Component.m_237113_(message), true);
		return 1;
	}

	/**
	 * Sends the message as an error and returns 0, so the command counts as failed.
	 */
	private static int fail(CommandSourceStack src, String message) {
		src.m_81352_(Component.m_237113_(message));
		return 0;
	}

	/** Reply with an edit's result, as a success or a failure. */
	private static int answer(CommandSourceStack src, RegionEdits.Result result) {
		// Bridges RegionEdits results to replies: the result's own message goes out, and only its
		// ok flag picks the success or the failure form.
		return result.ok() ? ok(src, result.message()) : fail(src, result.message());
	}

	/**
	 * Uses the server's profile lookup when it exists, and otherwise the first 8 characters of the
	 * UUID text; "123e4567-e89b-…" becomes "123e4567".
	 */
	private static String name(CommandSourceStack src, java.util.UUID uuid) {
		Optional<com.mojang.authlib.GameProfile> profile =
				src.m_81377_().m_129927_() == null ? Optional.empty()
						: src.m_81377_().m_129927_().m_11002_(uuid);
		return profile.map(com.mojang.authlib.GameProfile::getName).orElse(uuid.toString().substring(0, 8));
	}

	/**
	 * The four side words used by link and unlink; RegionEdits interprets them.
	 */
	private static final SuggestionProvider<CommandSourceStack> SIDES = (ctx, b) ->
			SharedSuggestionProvider.m_82970_(List.of("north", "east", "south", "west"), b);

	/**
	 * One entry per server name, with duplicates removed, since a server can report several
	 * worlds; nothing is suggested when the network list is empty.
	 */
	private static final SuggestionProvider<CommandSourceStack> NETWORK_SERVERS = (ctx, b) ->
			SharedSuggestionProvider.m_82970_(EdgeLinks.network().stream()
					.map(EdgeLinks.World::server).distinct().toList(), b);

	/**
	 * Collects the context TriggerSuggestions needs: the trigger cause already typed, the text
	 * typed so far, the sender's block position when it has an entity, this server's dimension
	 * ids, and "server/dimension" pairs from the network, each list sorted.
	 */
	private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions>
			suggestDestination(CommandContext<CommandSourceStack> ctx, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
		CommandSourceStack src = ctx.getSource();
		// A source with no entity passes null instead of coordinates, so position-based
		// suggestions can be left out.
		net.minecraft.core.BlockPos at = src.m_81373_() == null ? null : src.m_81373_().m_20183_();
		java.util.List<String> worlds = src.m_81377_().m_129784_().stream()
				.map(k -> k.m_135782_().toString()).sorted().toList();
		java.util.List<String> remote = EdgeLinks.network().stream()
				.map(w -> w.server() + "/" + w.dimension()).sorted().toList();
		// The result carries its suggestions and how far into the remaining text they start.
		TriggerSuggestions.Result r = TriggerSuggestions.suggest(
				StringArgumentType.getString(ctx, "cause"), builder.getRemaining(),
				at == null ? null : new int[] {at.m_123341_(), at.m_123342_(), at.m_123343_()}, worlds, remote);
		// The destination is one greedy string, so the builder is moved to r.start() within it;
		// suggestions then replace only the last word rather than the whole typed text.
		com.mojang.brigadier.suggestion.SuggestionsBuilder next =
				builder.createOffset(builder.getStart() + r.start());
		r.suggestions().forEach(next::suggest);
		return next.buildFuture();
	}

	/** What stands behind each edge: this world's edges on top, then every
	 * other server's worlds and the borders they set. */
	private static int borderLinks(CommandSourceStack src) {
		// Prints every side in Side's order, "not linked" included, so all edges are always
		// listed; for example "north: lobby minecraft:overworld, its south edge".
		net.minecraft.server.level.ServerLevel level = src.m_81372_();
		net.minecraft.network.chat.MutableComponent out =
				Component.m_237113_("Edges of " + level.m_46472_().m_135782_() + ":");
		// effective() is the map the side lines are read from.
		java.util.Map<EdgeLinks.Side, EdgeLinks.Place> links = EdgeLinks.effective(level);
		for (EdgeLinks.Side side : EdgeLinks.Side.values()) {
			EdgeLinks.Place p = links.get(side);
			out.m_130946_("\n  " + side.key() + ": " + (p == null ? "not linked"
					: p.server() + " " + p.dimension() + ", its " + p.side().key() + " edge"));
		}
		java.util.List<EdgeLinks.World> network = EdgeLinks.network();
		// An empty network list gets an explanation instead of a bare heading, since it can mean
		// storage is off or has not been read yet.
		out.m_130946_("\nOther servers' worlds" + (network.isEmpty() ? ": none known (shared storage off, or not read yet)" : ":"));
		for (EdgeLinks.World w : network) {
			out.m_130946_("\n  " + w.server() + " " + w.dimension() + ": "
					+ (w.border() == null ? "no border" : w.border().size() + " wide"));
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * No border gives a hint that shows the set syntax; otherwise the border is printed through
	 * its own text form.
	 */
	private static int border(CommandSourceStack src) {
		Border b = WorldBorders.of(src.m_81372_());
		return ok(src, b == null
				? src.m_81372_().m_46472_().m_135782_() + " has no world border. Set one: /rg border set <width> [<centerX> <centerZ>]."
				: "World border of " + src.m_81372_().m_46472_().m_135782_() + ": " + b + ".");
	}

	/**
	 * Toggles a setting kept per player UUID: the stored value is read, negated and written back.
	 */
	private static int bypass(CommandSourceStack src) throws CommandSyntaxException {
		ServerPlayer p = player(src);
		// Only BSP Core admins may switch it, so a level-2 operator who is not an admin is refused
		// here.
		if (!BspCore.isAdmin(p)) return fail(src, "Only BSP Core admins have a bypass to switch.");
		boolean on = !RegionQuery.bypassSetting(p.m_20148_());
		RegionQuery.setBypass(p.m_20148_(), on);
		return ok(src, on ? "Region bypass on: regions do not stop you."
				: "Region bypass off: regions treat you like any player.");
	}

	/**
	 * A new wand stack is made each time and given whether or not the player already has one.
	 */
	private static int wand(CommandSourceStack src) throws CommandSyntaxException {
		ServerPlayer p = player(src);
		net.minecraft.world.item.ItemStack wand = new net.minecraft.world.item.ItemStack(com.tortavik.bsp_region_guard.registry.ModItems.REGION_WAND.get());
		// When the inventory call returns false the stack is passed to a second call on the
		// player, so a full inventory still ends with the wand handed over.
		if (!p.m_150109_().m_36054_(wand)) {
			p.m_36176_(wand, false);
		}
		return ok(src, "Region wand given. Left-click a block for the first corner, right-click for the second.");
	}

	/**
	 * Sets one corner from the player's dimension and current block position.
	 */
	private static int pos(CommandSourceStack src, boolean first) throws CommandSyntaxException {
		ServerPlayer p = player(src);
		Selection sel = Selections.of(p);
		net.minecraft.core.BlockPos pos = p.m_20183_();
		if (first) {
			sel.setPos1(p.m_284548_().m_46472_(), pos);
		} else {
			sel.setPos2(p.m_284548_().m_46472_(), pos);
		}
		// Sends the changed selection to the player after each corner change, so their view
		// follows it.
		Selections.sync(p);
		// cuboid() is null until both corners are set, so the size is only added to the reply once
		// the second corner exists.
		Cuboid c = sel.cuboid();
		return ok(src, (first ? "First" : "Second") + " corner set to "
				+ pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()
				+ (c == null ? "" : " (" + c.sizeX() + " x " + c.sizeY() + " x " + c.sizeZ() + ")"));
	}

	/** Select a region's corners, so {@code /rg redefine} can adjust them. */
	private static int select(CommandSourceStack src, String id) throws CommandSyntaxException {
		// Needs a player, since the corners go into that player's selection.
		return answer(src, RegionEdits.selectBounds(player(src), region(src, id)));
	}

	/**
	 * Needs a player even from an operator source, because the box comes from that player's
	 * selection; a source with no player entity fails with NOT_A_PLAYER.
	 */
	private static int define(CommandSourceStack src, String id, int priority) throws CommandSyntaxException {
		return answer(src, RegionEdits.create(src.m_81372_(), id,
				RegionEdits.selectionIn(player(src)), priority));
	}

	/** Redefine from the player's current selection. */
	private static int redefine(CommandSourceStack src, String id) throws CommandSyntaxException {
		// Goes through the three-argument form, so both forms resolve the region the same way.
		return redefine(src, id, RegionEdits.selectionIn(player(src)));
	}

	/**
	 * The box may be null, for example when there is no usable selection; RegionEdits.redefine
	 * deals with that. The region is resolved first, so an unknown id fails before the box is
	 * looked at.
	 */
	private static int redefine(CommandSourceStack src, String id, @Nullable Cuboid box) throws CommandSyntaxException {
		Region r = region(src, id);
		return answer(src, RegionEdits.redefine(src.m_81372_(), RegionStore.get(src.m_81372_()), r, box));
	}

	/**
	 * The region and the store it belongs to are both passed so the edit can change the store.
	 */
	private static int remove(CommandSourceStack src, String id) throws CommandSyntaxException {
		return answer(src, RegionEdits.remove(RegionStore.get(src.m_81372_()), region(src, id)));
	}

	/**
	 * The same store-and-region shape as remove.
	 */
	private static int priority(CommandSourceStack src, String id, int priority) throws CommandSyntaxException {
		return answer(src, RegionEdits.priority(RegionStore.get(src.m_81372_()), region(src, id), priority));
	}

	/**
	 * Only the child is resolved here; the parent stays text.
	 */
	private static int parent(CommandSourceStack src, String id, String parentId) throws CommandSyntaxException {
		return answer(src, RegionEdits.parent(RegionStore.get(src.m_81372_()), region(src, id), parentId));
	}

	/**
	 * The level is passed as well as the store.
	 */
	private static int type(CommandSourceStack src, String id, String typeKey) throws CommandSyntaxException {
		return answer(src, RegionEdits.type(src.m_81372_(), RegionStore.get(src.m_81372_()), region(src, id), typeKey));
	}

	/**
	 * The id does not change; only the display name does.
	 */
	private static int rename(CommandSourceStack src, String id, String name) throws CommandSyntaxException {
		return answer(src, RegionEdits.rename(RegionStore.get(src.m_81372_()), region(src, id), name));
	}

	/**
	 * Applies the change to each chosen profile and counts only those for which RegionEdits.person
	 * returns true.
	 */
	private static int people(CommandSourceStack src, String id, Collection<GameProfile> profiles,
							  boolean owners, boolean add) throws CommandSyntaxException {
		Region r = region(src, id);
		RegionStore store = RegionStore.get(src.m_81372_());
		int changed = 0;
		for (GameProfile gp : profiles) {
			if (RegionEdits.person(store, r, gp.getId(), owners, add)) changed++;
		}
		String who = owners ? "owner" : "member";
		// Always a success with result 1, even when nothing changed. For example 3 players with 1
		// change give "1 owner added to shop." and 2 changes give "2 owners …".
		return ok(src, changed + " " + who + (changed == 1 ? "" : "s") + (add ? " added to " : " removed from ") + r.id() + ".");
	}

	/**
	 * add picks whether the rank is added or removed.
	 */
	private static int rank(CommandSourceStack src, String id, String rank, boolean add) throws CommandSyntaxException {
		return answer(src, RegionEdits.rank(RegionStore.get(src.m_81372_()), region(src, id), rank, add));
	}

	/**
	 * The price can be 0 or more, as set by the argument's lower bound.
	 */
	private static int sale(CommandSourceStack src, String id, long price) throws CommandSyntaxException {
		return answer(src, RegionEdits.sale(src.m_81372_(), RegionStore.get(src.m_81372_()),
				region(src, id), price));
	}

	/**
	 * Opens the region and, after a successful opening with a cost above 0, sets the plot size
	 * limits.
	 */
	private static int open(CommandSourceStack src, String id, long cost, int min, int max)
			throws CommandSyntaxException {
		Region r = region(src, id);
		RegionStore store = RegionStore.get(src.m_81372_());
		RegionEdits.Result opened = RegionEdits.open(src.m_81372_(), store, r, cost);
		// A failed opening or a cost of 0 is replied to alone, and the size limits are left as
		// they were.
		if (!opened.ok() || cost <= 0) return answer(src, opened);
		// The sizes result is not checked: its message is joined to the opening's and the whole
		// reply is sent as a success.
		RegionEdits.Result sizes = RegionEdits.plotSizes(store, r, min, max);
		return ok(src, opened.message() + " " + sizes.message());
	}

	/**
	 * The whole greedy line of flags is passed to RegionEdits as one string.
	 */
	private static int plotFlags(CommandSourceStack src, String id, String flags) throws CommandSyntaxException {
		return answer(src, RegionEdits.plotFlags(RegionStore.get(src.m_81372_()), region(src, id), flags));
	}

	// ---- triggers ----------------------------------------------------------

	private static int triggerList(CommandSourceStack src, String id) throws CommandSyntaxException {
		// Triggers are read from the region's type data, not from its flags.
		Region r = region(src, id);
		java.util.List<Trigger> triggers = Trigger.of(r.typeData());
		if (triggers.isEmpty()) {
			return ok(src, r.id() + " has no triggers. Add one: /rg trigger add " + r.id()
					+ " <enter|exit|timer|shutdown> <destination>.");
		}
		net.minecraft.network.chat.MutableComponent out = Component.m_237113_("Triggers on " + r.id() + ":");
		// Numbers start at 1, matching the index trigger remove takes, which the argument bounds
		// to 1 or more.
		for (int i = 0; i < triggers.size(); i++) {
			out.m_130946_("\n  " + (i + 1) + ". " + triggers.get(i).describe());
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * The index is 1-based, as triggerList prints it.
	 */
	private static int triggerRemove(CommandSourceStack src, String id, int index) throws CommandSyntaxException {
		return answer(src, RegionEdits.removeTrigger(RegionStore.get(src.m_81372_()), region(src, id), index));
	}

	/**
	 * Needs a player, since RegionEdits.addTrigger is given the player along with the cause and
	 * destination.
	 */
	private static int triggerAdd(CommandSourceStack src, String id, String causeName, String destination)
			throws CommandSyntaxException {
		ServerPlayer p = player(src);
		return answer(src, RegionEdits.addTrigger(p, RegionStore.get(src.m_81372_()),
				region(src, id), causeName, destination));
	}

	// ---- mines --------------------------------------------------------------

	/** The region by id, failing unless it is a mine. */
	private static Region mine(CommandSourceStack src, String id) throws CommandSyntaxException {
		// Only mineInfo uses this check; the other mine commands use region() and leave type
		// checks to RegionEdits.
		Region r = region(src, id);
		if (r.type() != RegionType.MINE) {
			throw new SimpleCommandExceptionType(Component.m_237113_(r.id()
					+ " is not a mine. Use /rg mine create " + r.id() + " first.")).create();
		}
		return r;
	}

	/**
	 * Turns an existing region into a mine; the region must already exist in this world.
	 */
	private static int mineCreate(CommandSourceStack src, String id) throws CommandSyntaxException {
		return answer(src, RegionEdits.makeMine(RegionStore.get(src.m_81372_()), region(src, id)));
	}

	/**
	 * mine remove also calls this, with weight 0, so removing a block means setting its weight to
	 * 0.
	 */
	private static int mineAdd(CommandSourceStack src, String id, net.minecraft.resources.ResourceLocation block,
							   int weight) throws CommandSyntaxException {
		return answer(src, RegionEdits.mineBlock(RegionStore.get(src.m_81372_()), region(src, id), block, weight));
	}

	/**
	 * The argument allows 0 or more seconds.
	 */
	private static int mineInterval(CommandSourceStack src, String id, int seconds) throws CommandSyntaxException {
		return answer(src, RegionEdits.mineInterval(RegionStore.get(src.m_81372_()), region(src, id), seconds));
	}

	/**
	 * Needs a player, whose position the spawn setting uses; false is passed as the last argument.
	 */
	private static int mineSpawn(CommandSourceStack src, String id) throws CommandSyntaxException {
		ServerPlayer p = player(src);
		return answer(src, RegionEdits.mineSpawn(p, RegionStore.get(src.m_81372_()), region(src, id), false));
	}

	/**
	 * The radius is bounded 1 to 64 by the argument before this runs.
	 */
	private static int mineShell(CommandSourceStack src, String id, int radius) throws CommandSyntaxException {
		return answer(src, RegionEdits.mineShell(src.m_81372_(), RegionStore.get(src.m_81372_()),
				region(src, id), radius));
	}

	/**
	 * The level is passed along, since a reset writes blocks into the world.
	 */
	private static int mineReset(CommandSourceStack src, String id) throws CommandSyntaxException {
		return answer(src, RegionEdits.mineReset(src.m_81372_(), RegionStore.get(src.m_81372_()),
				region(src, id)));
	}

	/**
	 * Shows the mine's volume, reset timing and fill table with each entry's share.
	 */
	private static int mineInfo(CommandSourceStack src, String id) throws CommandSyntaxException {
		Region r = mine(src, id);
		java.util.List<MineData.Entry> fill = MineData.fill(r);
		int total = MineData.totalWeight(fill);
		net.minecraft.network.chat.MutableComponent out =
				Component.m_237113_(r.id() + ": " + r.bounds().volume() + " blocks");
		// A negative value means the mine has no automatic reset, and then the interval is not
		// printed.
		long left = Mines.secondsToReset(r);
		out.m_130946_(left < 0 ? ", no automatic reset"
				: ", resets every " + MineData.intervalSeconds(r) + " s, next in " + left + " s");
		// Adds nothing when the table has entries, so the "empty" note appears only on its own.
		out.m_130946_(fill.isEmpty() ? "\n  fill table empty" : "");
		// Shares use integer division. For weights stone 3 and coal 1 the total is 4, giving 75%
		// and 25%. Math.max keeps a total of 0 from dividing by zero and shows 0%.
		for (MineData.Entry e : fill) {
			out.m_130946_("\n  " + e.block() + "  " + e.weight() + "  ("
					+ (100 * e.weight() / Math.max(1, total)) + "%)");
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	// ---- claims -------------------------------------------------------------

	private static int claimsList(CommandSourceStack src) {
		// ClaimWipe decides which regions count as claims in this level.
		java.util.List<Region> claims = ClaimWipe.claimsIn(src.m_81372_());
		if (claims.isEmpty()) return ok(src, "No claims in " + src.m_81372_().m_46472_().m_135782_() + ".");
		net.minecraft.network.chat.MutableComponent out =
				Component.m_237113_("Claims in " + src.m_81372_().m_46472_().m_135782_() + " (" + claims.size() + "):");
		// One line per claim: id, owner names and what it was bought for.
		for (Region r : claims) {
			out.m_130946_("\n  " + r.id() + "  " + names(src, r.owners())
					+ "  " + paid(r));
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * Each name is followed by ", " and the last two characters are cut off. For a and b, "Flags:
	 * a, b, " becomes "Flags: a, b"; with no names, "Flags: " becomes "Flags".
	 */
	private static int flags(CommandSourceStack src) {
		StringBuilder sb = new StringBuilder("Flags: ");
		FlagRegistry.names().forEach(n -> sb.append(n).append(", "));
		sb.setLength(sb.length() - 2);
		src.m_288197_(() -> Component.m_237113_(sb.toString()), false);
		return 1;
	}

	/**
	 * Shows the region's own value, the inherited value only when its own is unset, and the flag's
	 * default when one exists. For example: "spawn pvp: not set (inherited: deny) [default
	 * allow]".
	 */
	private static int showFlag(CommandSourceStack src, String id, String flagName) throws CommandSyntaxException {
		Region r = region(src, id);
		Flag<?> flag = FlagRegistry.get(flagName);
		if (flag == null) return fail(src, "No flag named '" + flagName + "'. See /rg flags.");
		Object own = r.flag(flag);
		Object effective = RegionQuery.effective(RegionStore.get(src.m_81372_()), r, flag);
		String text = r.id() + " " + flag.name() + ": "
				+ (own == null ? "not set" : formatAny(flag, own))
				+ (own == null && effective != null ? " (inherited: " + formatAny(flag, effective) + ")" : "")
				+ (flag.defaultValue() != null ? " [default " + formatAny(flag, flag.defaultValue()) + "]" : "");
		src.m_288197_(() -> Component.m_237113_(text), false);
		return 1;
	}

	/**
	 * The value is trimmed first. "clear" in any case, or "-", is passed as null, which clears the
	 * flag.
	 */
	private static int setFlag(CommandSourceStack src, String id, String flagName, String value)
			throws CommandSyntaxException {
		Region r = region(src, id);
		Flag<?> flag = FlagRegistry.get(flagName);
		if (flag == null) return fail(src, "No flag named '" + flagName + "'. See /rg flags.");
		String v = value.trim();
		// The context carries the level and the player when the source is one, or null otherwise,
		// for whatever RegionEdits.flag needs while reading the value.
		FlagContext context = new FlagContext(src.m_81372_(),
				src.m_81373_() instanceof ServerPlayer p ? p : null);
		return answer(src, RegionEdits.flag(RegionStore.get(src.m_81372_()), r, flag,
				v.equalsIgnoreCase("clear") || v.equals("-") ? null : v, context));
	}

	/**
	 * Binds the flag's type parameter so RegionEdits.formatAny can take values held as plain
	 * Object.
	 */
	private static <T> String formatAny(Flag<T> flag, Object value) {
		return RegionEdits.formatAny(flag, value);
	}

	// ---- reading the world --------------------------------------------------

	private static int list(CommandSourceStack src) {
		// An empty store gets a hint on how to define the first region instead of an empty list.
		RegionStore store = RegionStore.get(src.m_81372_());
		if (store.size() == 0) return ok(src, "No regions in this world yet. Select corners and use /rg define <id>.");
		net.minecraft.network.chat.MutableComponent out =
				Component.m_237113_("Regions in " + src.m_81372_().m_46472_().m_135782_() + " (" + store.size() + "):");
		// Each entry shows the id in aqua, then "world default" for the global region, or the
		// bounds or "no corners yet" with the priority. The type is added, with underscores turned
		// to spaces, unless it is protected or the region is global; for example plot_for_sale is
		// shown as "plot for sale".
		for (Region r : store.all()) {
			out.m_7220_(Component.m_237113_("\n  " + r.id()).m_130940_(ChatFormatting.AQUA))
					.m_7220_(Component.m_237113_(" " + (r.isGlobal() ? "world default"
							: (r.hasCorners() ? r.bounds() : "no corners yet") + ", priority " + r.priority())
							+ (r.type() == RegionType.PROTECTED || r.isGlobal() ? ""
									: ", " + r.type().key().replace('_', ' '))));
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * Uses the player's block position. This method does not sort; the order shown is the order
	 * at() returns.
	 */
	private static int here(CommandSourceStack src) throws CommandSyntaxException {
		ServerPlayer p = player(src);
		java.util.List<Region> regions = RegionStore.get(src.m_81372_()).at(p.m_20183_());
		if (regions.isEmpty()) return ok(src, "No region here.");
		net.minecraft.network.chat.MutableComponent out = Component.m_237113_("Regions here, highest priority first:");
		for (Region r : regions) {
			out.m_130946_("\n  ").m_7220_(Component.m_237113_(r.id()).m_130940_(ChatFormatting.AQUA))
					.m_130946_(" (priority " + r.priority() + (r.flags().isEmpty() ? ", no flags)" : ", " + r.flags().size() + " flags)"));
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * Builds a multi-line summary of one region.
	 */
	private static int info(CommandSourceStack src, String id) throws CommandSyntaxException {
		Region r = region(src, id);
		RegionStore store = RegionStore.get(src.m_81372_());
		net.minecraft.network.chat.MutableComponent out = Component.m_237113_("");
		out.m_7220_(Component.m_237113_(r.id()).m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
		// The quoted display name is shown only when it differs from the id.
		if (!r.name().equals(r.id())) out.m_130946_(" \"" + r.name() + "\"");

		out.m_130946_("\n  Type: " + r.type().key().replace('_', ' ') + ", priority " + r.priority()
				+ (r.parentId() == null ? "" : ", parent " + r.parentId()));
		// Null bounds mean the whole world. Bounds without corners protect nothing, and only set
		// corners get a size.
		out.m_130946_("\n  Bounds: " + (r.bounds() == null ? "the whole world"
				: (!r.hasCorners() ? "no corners yet (protects nothing)"
				: r.bounds() + " (" + r.bounds().sizeX() + " x " + r.bounds().sizeY() + " x " + r.bounds().sizeZ() + ")")));
		out.m_130946_("\n  Owners: " + names(src, r.owners()));
		out.m_130946_("\n  Members: " + names(src, r.members()));
		out.m_130946_("\n  Ranks: " + (r.ranks().isEmpty() ? "any" : String.join(", ", r.ranks())));

		StringBuilder fl = new StringBuilder();
		// Prints the region's own flags as name=value pairs; inherited values are not included
		// here.
		for (Map.Entry<Flag<?>, Object> e : r.flags().entrySet()) {
			fl.append(fl.length() == 0 ? "" : ", ").append(e.getKey().name()).append("=").append(formatAny(e.getKey(), e.getValue()));
		}
		out.m_130946_("\n  Flags: " + (fl.length() == 0 ? "none" : fl));

		// The inherit line appears only when a parent id is set, and says "(parent missing)" when
		// the store cannot find that parent.
		if (r.parentId() != null) {
			Region parent = store.parentOf(r);
			out.m_130946_("\n  Inherits: " + (parent == null ? "(parent missing)"
					: parent.flags().size() + " flags from " + parent.id()));
		}
		src.m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * An empty collection gives "none"; otherwise names are looked up one by one through name().
	 */
	private static String names(CommandSourceStack src, Collection<UUID> uuids) {
		if (uuids.isEmpty()) return "none";
		java.util.List<String> out = new java.util.ArrayList<>();
		for (UUID u : uuids) out.add(name(src, u));
		return String.join(", ", out);
	}

	/**
	 * Needs a player, who is the one moved to the region.
	 */
	private static int teleport(CommandSourceStack src, String id) throws CommandSyntaxException {
		ServerPlayer p = player(src);
		return answer(src, RegionEdits.teleport(p, RegionStore.get(src.m_81372_()), region(src, id)));
	}
}
