// Stand-in for Minecraft's Ravager: a ravager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly; Minecraft's ravager is a Raider.
 */
public class Ravager extends Mob {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}
