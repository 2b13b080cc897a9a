// Stand-in for Minecraft's AbstractHurtingProjectile: a fireball-like projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Concrete here, while Minecraft's class is abstract.
 */
public class AbstractHurtingProjectile extends Projectile {
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }
}
