// Stand-in for Minecraft's Boat: a vehicle steered by its first living rider.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * No paddling, floating or movement runs here, unlike Minecraft's boat.
 */
public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public Boat(Level level, double x, double y, double z) {
        this(EntityType.f_20552_, level);
        m_6034_(x, y, z);
    }

    @Override
    public Entity m_6688_() {
        return !getPassengers().isEmpty() && getPassengers().get(0) instanceof LivingEntity driver ? driver : null;
    }
}
