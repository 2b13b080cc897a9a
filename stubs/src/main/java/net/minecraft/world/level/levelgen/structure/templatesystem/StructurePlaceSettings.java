// Stand-in for Minecraft's StructurePlaceSettings: how a captured structure is placed (its turn about a pivot).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    Rotation rotation = Rotation.NONE;
    BlockPos pivot = new BlockPos(0, 0, 0);
    boolean ignoreEntities;

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    /** setRotationPivot: the point, relative to the structure's corner, it turns about. */
    public StructurePlaceSettings m_74385_(BlockPos pivot) {
        this.pivot = pivot;
        return this;
    }

    /** setIgnoreEntities. */
    public StructurePlaceSettings m_74392_(boolean ignore) {
        this.ignoreEntities = ignore;
        return this;
    }

    /** setKnownShape: nothing here updates shapes, so it changes nothing. */
    public StructurePlaceSettings m_74402_(boolean known) {
        return this;
    }
}
