/*
 * Queues block jobs for plots and runs them from the server tick, a small piece per step, so a
 * move, copy, backup or restore of a large box is spread over many ticks. Each Job carries its
 * source box, an optional target box, a rotation and a phase. The step method advances the head
 * job's current phase by one unit. The work method keeps stepping until its time budget runs out,
 * then dequeues finished jobs and runs their callbacks. Captured slices and entities live as NBT
 * lists on the job and are written to the backup folder before any block changes, then placed into
 * the target with the job's rotation.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.Cuboid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Moving, copying, backing up and restoring a plot's blocks, spread over ticks
 * so the server keeps running. A job works its way through phases, a few
 * slices per tick:
 *
 *   1. copy the blocks of the source (and the target) into templates, 16^3 at
 *      a time, and write them to disk as backups
 *   2. (move only) refill the source with the generator's base terrain and a
 *      simple biome surface
 *   3. paste the copy into the target, rotated
 *   4. update the blocks on the faces of the changed boxes
 *
 * Progress is reported to the admin's actionbar, entities follow their plot,
 * and players standing in a moved plot ride along.
 */
public final class PlotBlocks {

    /**
     * Holds only static state and helpers and is never instantiated.
     */
    private PlotBlocks() {}

    /** Subfolder of the world folder for plot block backups. */
    public static final String FOLDER = "bsp_region_guard/backups/plots";

    /** One slice: 16x16x16. */
    private static final int SECTION = 16;
    /** How long the queue may work per server tick, leaving the rest to the server. */
    private static final long BUDGET_NS = 15_000_000L;
    /** Flags for block writes: update clients, known shape (no neighbour shape updates). */
    private static final int QUIET = 18;

    /**
     * MOVE and COPY carry a target box, BACKUP has none, and RESTORE uses the saved box as both
     * source and target.
     */
    public enum Kind { MOVE, COPY, BACKUP, RESTORE }

    /**
     * Listed in the order a job passes them. BACKUP stops after WRITE, COPY skips CLEAR, RESTORE
     * starts at CLEAR, and only MOVE visits every one.
     */
    private enum Phase { CAPTURE_FROM, CAPTURE_TO, WRITE, CLEAR, PLACE, ENTITIES, EDGES, DONE }

    // ------------------------------------------------------------------
    // Jobs
    // ------------------------------------------------------------------

    static final class Job {
        final Kind kind;
        final ServerLevel level;            // the level the job works in
        final UUID admin;
        final String plot;                  // source plot id
        final Cuboid from;                  // where the blocks are now
        final @Nullable Cuboid to;          // where they go; null for a backup
        /**
         * Always 0..3 after the constructor's floorMod, and used directly as an index into
         * ROTATIONS.
         */
        final int rotation;                 // 0..3 clockwise

        /**
         * Corners of the 16-cube slices of the source box, relative to its min corner. Their count
         * also drives the progress total.
         */
        final List<int[]> offsets = new ArrayList<>();      // slice corners
        /**
         * Each entry holds the slice corner under "off" and the template under "t". For a restore
         * they are filled from the file instead of captured.
         */
        final ListTag fromSections = new ListTag();         // captured template NBT
        final ListTag toSections = new ListTag();
        /**
         * Each entry stores the entity's saved tag under "e" and its position minus the box's min
         * corner under x, y, z.
         */
        final ListTag fromEntities = new ListTag();         // offsets from the box's corner
        final ListTag toEntities = new ListTag();
        /** Players standing in the source at the start, riding along: uuid, x, y, z offsets. */
        final List<Object[]> riders = new ArrayList<>();

        Phase phase;
        /**
         * Reset to 0 at each phase change. It counts slices in the capture and place phases and
         * columns in CLEAR.
         */
        int index;                  // position inside the current phase
        /**
         * Backup file names, left empty until WRITE has run. The files method hands them out as
         * they stand.
         */
        String fromFile = "";
        String toFile = "";
        /**
         * The last percentage shown; progress compares it only by tens.
         */
        int lastPercent = -1;
        /**
         * Runs after the job leaves the queue, whether it finished or failed.
         */
        @Nullable Runnable then;    // called when the job is done

        Job(Kind kind, ServerLevel level, UUID admin, String plot,
            Cuboid from, @Nullable Cuboid to, int rotation) {
            this.kind = kind;
            this.level = level;
            this.admin = admin;
            this.plot = plot;
            this.from = from;
            this.to = to;
            // floorMod keeps the turn in 0..3 for negative input too, so -1 becomes 3 and 5
            // becomes 1.
            this.rotation = Math.floorMod(rotation, 4);
            // Steps of 16 on each axis, with x varying fastest. A 40x20x16 box gives 3*2*1 = 6
            // corners; the slices at dx 32 and dy 16 are clipped smaller in capture.
            for (int dy = 0; dy < from.sizeY(); dy += SECTION) {
                for (int dz = 0; dz < from.sizeZ(); dz += SECTION) {
                    for (int dx = 0; dx < from.sizeX(); dx += SECTION) {
                        offsets.add(new int[] { dx, dy, dz });
                    }
                }
            }
            // A restore already has its slices from the file, so it skips capturing and starts by
            // clearing.
            phase = kind == Kind.RESTORE ? Phase.CLEAR : Phase.CAPTURE_FROM;
        }
    }

    /**
     * A single FIFO queue for all plots. The work method only ever steps the head, so a later job
     * waits until every earlier one is DONE.
     */
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();

    /** Whether a job for the plot is queued. */
    public static boolean busy(String plot) {
        // Matches on the source plot id only, so a plot that is merely the target of a queued job
        // does not count as busy.
        return JOBS.stream().anyMatch(j -> j.plot.equals(plot));
    }

    /**
     * Queues a MOVE or COPY in the admin's current level and returns the job, so callers can later
     * read its files.
     */
    public static Job transfer(ServerPlayer admin, String plot, Cuboid from, Cuboid to,
                               int rotation, boolean move, @Nullable Runnable then) {
        Job j = new Job(move ? Kind.MOVE : Kind.COPY, admin.m_284548_(),
                admin.m_20148_(), plot, from, to, rotation);
        j.then = then;
        if (move) {
            // Only for a move: each player whose position lies inside the source gets an entry of
            // UUID and three Double offsets from the min corner. The ENTITIES phase casts them
            // back in that order.
            for (Player p : admin.m_284548_().m_6907_()) {
                if (from.contains(p.m_20185_(), p.m_20186_(), p.m_20189_())) {
                    j.riders.add(new Object[] { p.m_20148_(),
                            p.m_20185_() - from.minX(), p.m_20186_() - from.minY(), p.m_20189_() - from.minZ() });
                }
            }
        }
        JOBS.add(j);
        return j;
    }

    /**
     * A BACKUP has no target and rotation 0. It captures the box, writes one file and finishes.
     */
    public static Job backup(ServerPlayer admin, String plot, Cuboid box) {
        Job j = new Job(Kind.BACKUP, admin.m_284548_(), admin.m_20148_(), plot, box, null, 0);
        JOBS.add(j);
        return j;
    }

    /**
     * Copies a plot backup into the plot's area here. Only in the dimension the
     * backup was taken in, since its geometry is meaningless anywhere else.
     */
    public static @Nullable Job restore(ServerPlayer admin, String file, @Nullable Runnable then,
                                        Consumer<String> error) {
        ServerLevel level = admin.m_284548_();
        CompoundTag root;
        try {
            // The name is resolved under the backup folder. Any IOException or RuntimeException
            // while reading is reported through error, and nothing is queued.
            root = NbtIo.m_128937_(folder(level.m_7654_()).resolve(file).toFile());
        } catch (IOException | RuntimeException e) {
            error.accept("Can't read the backup " + file + ": " + e.getMessage());
            return null;
        }
        // Compares with the dimension id string that write stored, so a backup only restores in
        // the level it came from.
        if (!root.m_128461_("dimension").equals(level.m_46472_().m_135782_().toString())) {
            error.accept("That backup is of " + root.m_128461_("dimension") + "; go there to restore it.");
            return null;
        }
        // The saved box is both source and target with rotation 0, so every slice goes back to its
        // own corner. The plot id comes from the file, not from the file name.
        Cuboid box = Cuboid.load(root.m_128469_("box"));
        Job j = new Job(Kind.RESTORE, level, admin.m_20148_(), root.m_128461_("plot"), box, box, 0);
        // Slices and entities go straight into the source lists, which is why the constructor
        // starts a restore at CLEAR.
        j.fromSections.addAll(root.m_128437_("sections", Tag.TAG_COMPOUND));
        j.fromEntities.addAll(root.m_128437_("entities", Tag.TAG_COMPOUND));
        j.then = then;
        JOBS.add(j);
        return j;
    }

    // ------------------------------------------------------------------
    // The pump
    // ------------------------------------------------------------------

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filtering on the END phase means the budget is spent once per server tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END) work(BUDGET_NS);
    }

    /** Works through the queue until the budget is spent. */
    public static void work(long budgetNanos) {
        // The deadline is checked between steps, not inside one, so a slow step can run past it.
        long end = System.nanoTime() + budgetNanos;
        while (!JOBS.isEmpty() && System.nanoTime() < end) {
            Job j = JOBS.peek();
            try {
                step(j);
            } catch (RuntimeException e) {
                BSPRegionGuard.LOGGER.error("Plot block job for {} failed", j.plot, e);
                tell(j, "Moving the blocks of " + j.plot + " failed: " + e.getMessage(), false);
                j.phase = Phase.DONE;
            }
            if (j.phase == Phase.DONE) {
                JOBS.poll();
                if (j.then != null) j.then.run();
            } else {
                // Only unfinished jobs report progress; finished ones have already sent their
                // final message through tell.
                progress(j);
            }
        }
    }

    /** Everything at once: nothing may stay half-moved. */
    public static void finishAll() {
        while (!JOBS.isEmpty()) work(Long.MAX_VALUE >> 2);
    }

    /**
     * Does one unit of the current phase and returns. When a phase runs out, it does the closing
     * work, resets index and sets the next phase, which the following call handles.
     */
    private static void step(Job j) {
        switch (j.phase) {
            case CAPTURE_FROM -> {
                if (j.index < j.offsets.size()) {
                    j.fromSections.add(capture(j.level, j.from, j.offsets.get(j.index++)));
                    return;
                }
                captureEntities(j.level, j.from, j.fromEntities);
                j.index = 0;
                // A backup has no target, so it goes straight to writing.
                j.phase = j.to == null ? Phase.WRITE : Phase.CAPTURE_TO;
            }
            case CAPTURE_TO -> {
                // Recomputed from the target box on every call, because offsets describes the
                // source. Boxes of different sizes give different slice counts.
                List<int[]> toOffsets = sections(j.to);
                if (j.index < toOffsets.size()) {
                    j.toSections.add(capture(j.level, j.to, toOffsets.get(j.index++)));
                    return;
                }
                captureEntities(j.level, j.to, j.toEntities);
                j.index = 0;
                j.phase = Phase.WRITE;
            }
            case WRITE -> {
                // backups first, before any block is changed
                String when = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
                // A COPY leaves its source untouched, so only its target gets a before- file. The
                // shared timestamp ties the files of one job together.
                if (j.kind != Kind.COPY) {
                    j.fromFile = write(j.level, j.plot, when, j.kind == Kind.BACKUP ? "backup" : "before-from",
                            j.from, j.fromSections, j.fromEntities);
                }
                if (j.to != null) {
                    j.toFile = write(j.level, j.plot, when, "before-to", j.to, j.toSections, j.toEntities);
                }
                j.phase = j.kind == Kind.BACKUP ? Phase.DONE
                        : j.kind == Kind.MOVE ? Phase.CLEAR : Phase.PLACE;
                if (j.kind == Kind.BACKUP)
                    tell(j, "Backup of " + j.plot + " saved: " + j.fromFile, true);
            }
            case CLEAR -> {
                // A restore's target is the saved box itself. Its entities are removed in one
                // step, and its blocks are overwritten by the slices in PLACE.
                if (j.kind == Kind.RESTORE) {
                    removeEntities(j.level, j.to);
                    j.phase = Phase.PLACE;
                    return;
                }
                // Rebuilds the source 8 columns per call, with x running fastest. In a box 10
                // wide, index 37 is the column at minX+7, minZ+3.
                int columns = j.from.sizeX() * j.from.sizeZ();
                // Entities are removed once, on the first call of the phase, before any column
                // changes.
                if (j.index == 0) removeEntities(j.level, j.from);
                for (int n = 0; n < 8 && j.index < columns; n++, j.index++) {
                    rebuildColumn(j.level, j.from,
                            j.from.minX() + j.index % j.from.sizeX(),
                            j.from.minZ() + j.index / j.from.sizeX());
                }
                if (j.index >= columns) {
                    j.index = 0;
                    j.phase = Phase.PLACE;
                }
            }
            case PLACE -> {
                if (j.index < j.fromSections.size()) {
                    place(j.level, j.from, j.to, j.rotation, j.fromSections.m_128728_(j.index++));
                    return;
                }
                j.index = 0;
                j.phase = Phase.ENTITIES;
            }
            case ENTITIES -> {
                // Runs only after every slice is placed.
                placeEntities(j.level, j.from, j.to, j.rotation, j.fromEntities);
                // A rider whose UUID no longer yields a ServerPlayer in this level is skipped. The
                // rest are teleported to their turned offset with their look angles kept.
                for (Object[] r : j.riders) {
                    Player p = j.level.m_46003_((UUID) r[0]);
                    if (p instanceof ServerPlayer sp) {
                        Vec3 at = turn(j.to, j.from, j.rotation,
                                (Double) r[1], (Double) r[2], (Double) r[3]);
                        sp.m_8999_(j.level, at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), sp.m_146909_());
                    }
                }
                j.phase = Phase.EDGES;
            }
            case EDGES -> {
                // the updates the quiet block writes skipped, on the faces of the boxes
                updateFaces(j.level, j.to);
                // A copy or restore leaves the source as it was, so only a move needs its source
                // faces updated too.
                if (j.kind == Kind.MOVE) updateFaces(j.level, j.from);
                String s = switch (j.kind) {
                    case MOVE -> "The blocks of " + j.plot + " are moved.";
                    case COPY -> "The blocks of " + j.plot + " are copied.";
                    default -> "The backup of " + j.plot + " is restored.";
                };
                tell(j, s, true);
                j.phase = Phase.DONE;
            }
            // Covers DONE, so a finished job stepped again stays finished.
            default -> j.phase = Phase.DONE;
        }
    }

    /**
     * The same walk as the Job constructor, for any box. With a target of another size this gives
     * its own slice count.
     */
    private static List<int[]> sections(Cuboid box) {
        List<int[]> out = new ArrayList<>();
        for (int dy = 0; dy < box.sizeY(); dy += SECTION)
            for (int dz = 0; dz < box.sizeZ(); dz += SECTION)
                for (int dx = 0; dx < box.sizeX(); dx += SECTION)
                    out.add(new int[] { dx, dy, dz });
        return out;
    }

    // ------------------------------------------------------------------
    // One slice: capture, place
    // ------------------------------------------------------------------

    private static CompoundTag capture(ServerLevel level, Cuboid box, int[] off) {
        StructureTemplate t = new StructureTemplate();
        // air is recorded too, so placing the slice overwrites what was there
        BlockPos at = new BlockPos(box.minX() + off[0], box.minY() + off[1], box.minZ() + off[2]);
        // Edge slices are clipped to the box, so in a box 40 wide the slice at dx 32 is 8 wide.
        Vec3i size = new Vec3i(Math.min(SECTION, box.sizeX() - off[0]),
                Math.min(SECTION, box.sizeY() - off[1]),
                Math.min(SECTION, box.sizeZ() - off[2]));
        t.m_163802_(level, at, size, false, Blocks.f_50454_);
        CompoundTag tag = new CompoundTag();
        // The corner travels with the template, so place and a restore need only the tag itself.
        tag.m_128385_("off", off);
        tag.m_128365_("t", t.m_74618_(new CompoundTag()));
        return tag;
    }

    private static void place(ServerLevel level, Cuboid from, Cuboid to, int rotation, CompoundTag tag) {
        int[] off = tag.m_128465_("off");
        StructureTemplate t = new StructureTemplate();
        t.m_246595_(level.m_246945_(Registries.f_256747_), tag.m_128469_("t"));

        // the slice keeps its place in the plot, the plot turns in its own box
        int w = from.sizeX(), d = from.sizeZ();
        // Moves the slice's corner within the target by the plot's turn. With rotation 1, a slice
        // at dx 0, dz 16 in a plot 40 deep lands at x 40-1-16 = 23, z 0. The template is then
        // rotated around that corner.
        int px, pz;
        switch (rotation) {
            case 1 -> { px = d - 1 - off[2]; pz = off[0]; }
            case 2 -> { px = w - 1 - off[0]; pz = d - 1 - off[2]; }
            case 3 -> { px = off[2]; pz = w - 1 - off[0]; }
            default -> { px = off[0]; pz = off[2]; }
        }
        BlockPos at = new BlockPos(to.minX() + px, to.minY() + off[1], to.minZ() + pz);

        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(ROTATIONS[rotation])
                .m_74385_(BlockPos.f_121853_)
                .m_74392_(true)
                .m_74402_(true);
        // The same position is passed twice, and the writes use the QUIET flags. That is why EDGES
        // has to update the faces afterwards.
        t.m_230328_(level, at, at, settings, level.f_46441_, QUIET);
    }

    /**
     * Indexed by the job's rotation 0..3; index 3, three clockwise quarters, is the
     * counterclockwise quarter.
     */
    private static final Rotation[] ROTATIONS = {
            Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90 };

    /** Maps a position inside the source box to where the rotated plot puts it. */
    private static Vec3 turn(Cuboid to, Cuboid from, int rotation, double rx, double ry, double rz) {
        // Continuous positions use w and d where place uses w - 1 and d - 1. With rotation 1 in a
        // source 40 deep, rx 2.5, rz 10 gives nx 30, nz 2.5.
        double w = from.sizeX(), d = from.sizeZ();
        double nx, nz;
        switch (rotation) {
            case 1 -> { nx = d - rz; nz = rx; }
            case 2 -> { nx = w - rx; nz = d - rz; }
            case 3 -> { nx = rz; nz = w - rx; }
            default -> { nx = rx; nz = rz; }
        }
        return new Vec3(to.minX() + nx, to.minY() + ry, to.minZ() + nz);
    }

    // ------------------------------------------------------------------
    // Phase 2: the source comes back as terrain
    // ------------------------------------------------------------------

    /**
     * A column of the source gets the generator's base terrain with a simple
     * biome surface on top. Deliberately imprecise: the goal is a plausible
     * floor, not a restored landscape.
     */
    private static void rebuildColumn(ServerLevel level, Cuboid box, int x, int z) {
        // Takes the generator's base column at x, z. Then top walks down from the level's top to
        // the first state passing solid, stopping at the minimum height.
        ServerChunkCache source = level.m_7726_();
        NoiseColumn column = source.m_8481_()
                .m_214184_(x, z, level, source.m_214994_());
        // the highest solid block of the base column is the surface
        int top = level.m_151558_() - 1;
        while (top > level.m_141937_() && !solid(column.m_183556_(top))) top--;
        // Applies solid's second test, negated, to the block just above top. When it holds, or the
        // biome matches the tag or key tested next, the surface uses the sandy variant.
        boolean underWater = !column.m_183556_(top + 1).m_60819_().m_76178_();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Holder<Biome> biome = level.m_204166_(pos.m_122178_(x, top, z));
        boolean sandy = underWater || biome.m_203656_(BiomeTags.f_207604_)
                || biome.m_203565_(Biomes.f_48203_);

        // Only the box's own height range is written. Depth counts down from top: with top 70, y
        // 70 gets the cap, y 67..69 the layer beneath, and deeper blocks keep the generator's
        // state.
        for (int y = box.minY(); y <= box.maxY(); y++) {
            pos.m_122178_(x, y, z);
            BlockState state = column.m_183556_(y);
            // At or below the level's minimum height, one fixed block is written whatever the
            // column holds.
            if (y <= level.m_141937_()) {
                state = Blocks.f_50752_.m_49966_();
            } else if (solid(state)) {
                int depth = top - y;
                if (depth == 0) state = sandy ? Blocks.f_49992_.m_49966_() : Blocks.f_50440_.m_49966_();
                else if (depth <= 3) state = sandy ? Blocks.f_49992_.m_49966_() : Blocks.f_50493_.m_49966_();
                // stone below y 0 becomes deepslate
                else if (y < 0 && state.m_60713_(Blocks.f_50069_)) state = Blocks.f_152550_.m_49966_();
            }
            // Any block entity here is cleared before its block is replaced.
            BlockEntity be = level.m_7702_(pos);
            if (be != null) Clearable.m_18908_(be);
            level.m_7731_(pos, state, QUIET);
        }
    }

    /**
     * Used both to find the surface and to choose which states of the column are resurfaced.
     * States that fail it are written unchanged.
     */
    private static boolean solid(BlockState s) {
        return !s.m_60795_() && s.m_60819_().m_76178_();
    }

    /**
     * Updates the shapes and neighbours of the blocks on the faces of a box,
     * which the quiet block writes left out.
     */
    private static void updateFaces(ServerLevel level, Cuboid box) {
        // Visits only the shell: edge columns in full, inner columns at their lowest and highest
        // y. A 10x10x10 box gives 36*10 + 64*2 = 488 positions.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                boolean edge = x == box.minX() || x == box.maxX()
                        || z == box.minZ() || z == box.maxZ();
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    if (!edge && y != box.minY() && y != box.maxY()) continue;
                    pos.m_122178_(x, y, z);
                    // The first call gets flags 3; the state is read again for the second call
                    // instead of being reused.
                    level.m_8055_(pos).m_60701_(level, pos, 3);
                    level.m_6289_(pos, level.m_8055_(pos).m_60734_());
                }
            }
    }

    // ------------------------------------------------------------------
    // Entities
    // ------------------------------------------------------------------

    private static AABB aabb(Cuboid b) {
        // Cuboid bounds are inclusive block coordinates, so the box reaches one past each max. Min
        // 0 and max 9 cover 0..10.
        return new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
    }

    private static void captureEntities(ServerLevel level, Cuboid box, ListTag out) {
        // players stay where they are; passengers are saved with their vehicle
        for (Entity e : level.m_6249_((Entity) null, aabb(box), e -> !(e instanceof Player) && !e.m_20159_())) {
            CompoundTag nbt = new CompoundTag();
            // Entities whose save call returns false are left out. The offsets are relative to the
            // min corner, like the riders'.
            if (!e.m_20223_(nbt)) continue;
            CompoundTag t = new CompoundTag();
            t.m_128347_("x", e.m_20185_() - box.minX());
            t.m_128347_("y", e.m_20186_() - box.minY());
            t.m_128347_("z", e.m_20189_() - box.minZ());
            t.m_128365_("e", nbt);
            out.add(t);
        }
    }

    /**
     * Takes every non-player entity in the box, including passengers that captureEntities skipped.
     */
    private static void removeEntities(ServerLevel level, Cuboid box) {
        for (Entity e : level.m_6249_((Entity) null, aabb(box), e -> !(e instanceof Player)))
            e.m_146870_();
    }

    private static void placeEntities(ServerLevel level, Cuboid from, Cuboid to, int rotation, ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            CompoundTag nbt = t.m_128469_("e").m_6426_();
            nbt.m_128473_("UUID"); // the spawned copy gets a fresh UUID
            // Entries whose type can't be created are skipped. Each entity gets its turned offset
            // and a yaw derived from the same Rotation, keeping its pitch.
            EntityType.m_20642_(nbt, level).ifPresent(e -> {
                Vec3 at = turn(to, from, rotation, t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
                float yaw = e.m_7890_(ROTATIONS[rotation]);
                e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, e.m_146909_());
                level.m_7967_(e);
            });
        }
    }

    // ------------------------------------------------------------------
    // Backups
    // ------------------------------------------------------------------

    static Path folder(MinecraftServer server) {
        // One folder under the world for every dimension, which is why each file records its own
        // dimension.
        return server.m_129843_(LevelResource.f_78182_).resolve(FOLDER);
    }

    private static String write(ServerLevel level, String plot, String when, String what,
                                Cuboid box, ListTag sections, ListTag entities) {
        // The name is plot__timestamp__what.nbt. The backups method matches the plot__ prefix, and
        // the yyyyMMdd-HHmmss stamp makes name order follow time within a plot.
        String name = plot + "__" + when + "__" + what + ".nbt";
        CompoundTag root = new CompoundTag();
        root.m_128359_("plot", plot);
        root.m_128359_("dimension", level.m_46472_().m_135782_().toString());
        root.m_128365_("box", box.save());
        root.m_128365_("sections", sections.m_6426_());
        root.m_128365_("entities", entities.m_6426_());
        Path dir = folder(level.m_7654_());
        try {
            Files.createDirectories(dir);
            NbtIo.m_128944_(root, dir.resolve(name).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the plot backup " + name, e);
        }
        return name;
    }

    /** Backups for a plot, newest first. */
    public static List<String> backups(MinecraftServer server, String plot) {
        Path dir = folder(server);
        // A missing folder or a failed listing both give an empty list.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Reverse name order puts the newest first, because every name of one plot shares the
            // prefix and the timestamp sorts by time.
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith(plot + "__") && n.endsWith(".nbt"))
                    .sorted(Comparator.reverseOrder()).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** A renamed plot's backups follow its new id. */
    public static void renameBackups(MinecraftServer server, String oldId, String newId) {
        Path dir = folder(server);
        for (String name : backups(server, oldId)) {
            try {
                // Only the id prefix changes: a1__stamp__backup.nbt renamed to b7 becomes
                // b7__stamp__backup.nbt. Failures are logged per file, and the rest still move.
                Files.move(dir.resolve(name), dir.resolve(newId + name.substring(oldId.length())));
            } catch (IOException e) {
                BSPRegionGuard.LOGGER.error("Could not rename the plot backup {}", name, e);
            }
        }
    }

    // ------------------------------------------------------------------
    // Feedback
    // ------------------------------------------------------------------

    private static void progress(Job j) {
        // Counts source slices once for capturing and, unless backing up, once more for placing,
        // plus one step for a move's clearing. A move of 6 slices totals 13.
        int total = j.offsets.size() * (j.kind == Kind.BACKUP ? 1 : 2) + (j.kind == Kind.MOVE ? 1 : 0);
        int done = switch (j.phase) {
            case CAPTURE_FROM -> j.index;
            case CAPTURE_TO, WRITE -> j.offsets.size();
            case CLEAR -> j.offsets.size();
            // In that move of 6, PLACE at index 2 is 6+1+2 = 9 done, so 900/13 = 69%.
            case PLACE -> j.offsets.size() + (j.kind == Kind.MOVE ? 1 : 0) + j.index;
            default -> total;
        };
        // Capped at 99, since the final message comes from tell. A job with no slices counts as
        // 100.
        int percent = total == 0 ? 100 : Math.min(99, done * 100 / total);
        // Only a change of tens is shown, so 34% after 31% is skipped and 41% is sent.
        if (percent / 10 == j.lastPercent / 10) return; // only every 10%
        j.lastPercent = percent;
        // The admin is looked up by UUID each time, so nothing is sent while they are offline.
        ServerPlayer admin = j.level.m_7654_().m_6846_().m_11259_(j.admin);
        if (admin != null)
            admin.m_5661_(Component.m_237113_("Working on the blocks of " + j.plot
                    + ": " + percent + "%"), true);
    }

    private static void tell(Job j, String message, boolean ok) {
        ServerPlayer admin = j.level.m_7654_().m_6846_().m_11259_(j.admin);
        // Sent with false where progress passes true, so it is delivered differently from the
        // percentage updates.
        if (admin != null) admin.m_5661_(Component.m_237113_(message), false);
    }

    /** What this job wrote so far. */
    public static Map<String, String> files(Job j) {
        // An empty string marks a file not written: a COPY never has fromFile, and a BACKUP never
        // has toFile.
        return Map.of("from", j.fromFile, "to", j.toFile);
    }

    /**
     * Drops queued jobs without running them or their then callbacks, so a job stopped mid-move
     * stays half-done.
     */
    public static void clearAll() { JOBS.clear(); }
}
