// Stand-in for Minecraft's AbstractGolem: a golem.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Concrete and extends Mob directly, while Minecraft's AbstractGolem is abstract and extends
 * PathfinderMob.
 */
public class AbstractGolem extends Mob {
    public AbstractGolem(EntityType<? extends AbstractGolem> type, Level level) {
        super(type, level);
    }
}
