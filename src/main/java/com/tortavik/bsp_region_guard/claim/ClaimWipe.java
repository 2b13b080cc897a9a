package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Wiping every claim in one dimension, and restoring them from a backup.
 *
 * <p>SCOPE: a wipe clears only the current level's own store, so other dimensions are never touched.
 *
 * <p>CONFIRMATION: the command says what is about to happen and does nothing until it is repeated
 * with the code it printed.
 *
 * <p>BACKUP: the claims are written to a file inside the world's folder before they are removed.
 * Restoring re-creates claims with their original ids.
 */
public final class ClaimWipe {
    /** How long a wipe waits for its confirming code. */
    private static final long CODE_TTL_MS = 60_000L;
    private static final String FOLDER = "bsp_region_guard";

    private record Pending(String code, String dimension, long expires) {
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private ClaimWipe() {
    }

    /** Every claim in this world. */
    public static List<Region> claimsIn(ServerLevel level) {
        List<Region> out = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.CLAIM) {
                out.add(r);
            }
        }
        return out;
    }

    /** A snapshot of one world for a screen that wants to describe or act on it. */
    public record State(int claims, int owners, String code, long secondsLeft, List<String> backups) {
    }

    /**
     * Everything the wipe screen shows, read once. {@code code} is non-empty only while a wipe is
     * waiting on it, for THIS world and before it expires.
     */
    public static State state(ServerPlayer admin, ServerLevel level) {
        List<Region> claims = claimsIn(level);
        int owners = (int) claims.stream().flatMap(r -> r.owners().stream()).distinct().count();
        Pending p = PENDING.get(admin.m_20148_());
        boolean live = p != null && p.dimension().equals(level.m_46472_().m_135782_().toString())
                && System.currentTimeMillis() < p.expires();
        return new State(claims.size(), owners, live ? p.code() : "",
                live ? (p.expires() - System.currentTimeMillis() + 999) / 1000 : 0,
                backups(level.m_7654_()));
    }

    /** @return the reply to show, including the confirmation code. */
    public static String request(ServerPlayer admin, ServerLevel level) {
        if (!BspCore.isAdmin(admin)) {
            return "Only BSP Core admins can wipe claims.";
        }
        List<Region> claims = claimsIn(level);
        if (claims.isEmpty()) {
            return "There are no claims in " + level.m_46472_().m_135782_() + ".";
        }
        int owners = (int) claims.stream().flatMap(r -> r.owners().stream()).distinct().count();
        String code = String.format("%04d", (int) (Math.random() * 10_000));
        PENDING.put(admin.m_20148_(),
                new Pending(code, level.m_46472_().m_135782_().toString(), System.currentTimeMillis() + CODE_TTL_MS));
        return "WIPE CLAIMS in " + level.m_46472_().m_135782_() + ": this removes " + claims.size()
                + " claim" + (claims.size() == 1 ? "" : "s") + " of " + owners + " player"
                + (owners == 1 ? "" : "s") + " in THIS world only. Other worlds and other servers are not touched."
                + " A backup is written first. To go ahead, within 60 seconds, run: /rg claims wipe " + code;
    }

    /** @return the reply to show for a confirmation attempt. */
    public static String confirm(ServerPlayer admin, ServerLevel level, String code) {
        if (!BspCore.isAdmin(admin)) {
            return "Only BSP Core admins can wipe claims.";
        }
        Pending p = PENDING.get(admin.m_20148_());
        if (p == null || System.currentTimeMillis() > p.expires()) {
            PENDING.remove(admin.m_20148_());
            return "No wipe is waiting for a code, or the code expired. Run /rg claims wipe first.";
        }
        if (!p.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return "That code was for " + p.dimension() + ". Stand in that world,"
                    + " or run /rg claims wipe again here.";
        }
        if (!p.code().equals(code.trim())) {
            return "Wrong code. Nothing was wiped.";
        }
        PENDING.remove(admin.m_20148_());

        // A backup or no wipe: if the file could not be written the command stops rather than proceeds.
        List<Region> claims = claimsIn(level);
        String file;
        try {
            file = backup(level, claims);
        } catch (IOException e) {
            BSPRegionGuard.LOGGER.error("Claim wipe aborted: could not write the backup", e);
            return "Could not write the backup file (" + e.getMessage() + "). Nothing was wiped.";
        }
        RegionStore store = RegionStore.get(level);
        for (Region r : claims) {
            store.remove(r.id());
        }
        String note = admin.m_36316_().getName() + " wiped " + claims.size() + " claims in "
                + level.m_46472_().m_135782_() + " (backup " + file + ")";
        BSPRegionGuard.LOGGER.warn(note);
        // Tell the other online admins.
        for (ServerPlayer other : admin.f_8924_.m_6846_().m_11314_()) {
            if (other != admin && BspCore.isAdmin(other)) {
                other.m_213846_(Component.m_237113_("[Region Guard] " + note));
            }
        }
        return "Wiped " + claims.size() + " claims in " + level.m_46472_().m_135782_()
                + ". Backup: " + file + " (restore with /rg claims restore " + file + ").";
    }

    private static Path folder(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve(FOLDER);
    }

    /** Write the claims to a compressed NBT file before they are removed; returns the file name. */
    static String backup(ServerLevel level, List<Region> claims) throws IOException {
        Path dir = folder(level.m_7654_());
        Files.createDirectories(dir);
        String name = "claims-" + level.m_46472_().m_135782_().m_135815_() + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".nbt";
        CompoundTag root = new CompoundTag();
        root.m_128359_("dimension", level.m_46472_().m_135782_().toString());
        root.m_128356_("time", System.currentTimeMillis());
        ListTag list = new ListTag();
        for (Region r : claims) {
            list.add(r.save());
        }
        root.m_128365_("claims", list);
        NbtIo.m_128944_(root, dir.resolve(name).toFile());
        return name;
    }

    /** The backup files in the world's folder, newest first, for an admin to pick from. */
    public static List<String> backups(MinecraftServer server) {
        Path dir = folder(server);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString())
                    .filter(n -> n.startsWith("claims-") && n.endsWith(".nbt"))
                    .sorted((a, b) -> b.compareTo(a)).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Re-create a backup's claims with their ORIGINAL ids: an id already in use is skipped, not overwritten. */
    public static String restore(ServerPlayer admin, String fileName) {
        if (!BspCore.isAdmin(admin)) {
            return "Only BSP Core admins can restore claims.";
        }
        if (fileName.contains("/") || fileName.contains("\\") || !fileName.endsWith(".nbt")) {
            return "Give a file name from /rg claims backups.";
        }
        Path file = folder(admin.f_8924_).resolve(fileName);
        if (!Files.isRegularFile(file)) {
            return "No backup called " + fileName + ".";
        }
        CompoundTag root;
        try {
            root = NbtIo.m_128937_(file.toFile());
        } catch (IOException e) {
            return "Could not read " + fileName + ": " + e.getMessage();
        }
        ServerLevel level = levelFor(admin.f_8924_, root.m_128461_("dimension"));
        if (level == null) {
            return "The world " + root.m_128461_("dimension") + " is not loaded.";
        }
        RegionStore store = RegionStore.get(level);
        int restored = 0, skipped = 0;
        for (Tag t : root.m_128437_("claims", Tag.TAG_COMPOUND)) {
            Region r = Region.load((CompoundTag) t);
            if (store.has(r.id())) {
                skipped++;
                continue;
            }
            store.add(r);
            restored++;
        }
        BSPRegionGuard.LOGGER.warn("{} restored {} claims into {} from {} ({} skipped)",
                admin.m_36316_().getName(), restored, level.m_46472_().m_135782_(), fileName, skipped);
        return "Restored " + restored + " claim" + (restored == 1 ? "" : "s") + " into "
                + level.m_46472_().m_135782_()
                + (skipped > 0 ? ", skipped " + skipped + " whose id already exists." : ".");
    }

    @Nullable
    private static ServerLevel levelFor(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }
}
