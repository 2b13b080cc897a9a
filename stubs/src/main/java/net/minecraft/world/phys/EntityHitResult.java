// Stand-in for Minecraft's EntityHitResult: a hit on an entity. The mod only reads one that the game makes;
// nothing makes one here.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class EntityHitResult extends HitResult {
    private EntityHitResult() { super(null); }

    public abstract Entity getEntity();
}
