// Stand-in for Minecraft's Explosion: where it starts, who caused it, and the blocks it would break.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY }

    private final Entity source;
    private final Vec3 position;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction interaction) {
        // Radius, fire and block interaction only matter to a blast this stand-in never runs.
        this.source = source;
        this.position = new Vec3(x, y, z);
    }

    /** getToBlow: the positions the blast breaks (filled by whoever sets the explosion off). */
    public List<BlockPos> m_46081_() { return toBlow; }

    public Entity getExploder() { return source; }

    public Vec3 getPosition() { return position; }
}
