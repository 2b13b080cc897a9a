// Stand-in for Minecraft's TamableAnimal: an animal that may have a player owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    private UUID ownerId;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** The owner when it is a player in the same level, else null. */
    public LivingEntity getOwner() {
        return ownerId == null || m_9236_() == null ? null : m_9236_().m_46003_(ownerId);
    }
}
