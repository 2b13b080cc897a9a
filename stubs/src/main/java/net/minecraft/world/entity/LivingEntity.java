// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHealEvent;

public class LivingEntity extends Entity {
    private final float maxHealth = 20.0F;
    private float health = 20.0F;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float m_21223_() { return health; }
    public float m_21233_() { return maxHealth; }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    /** Heals unless a LivingHealEvent listener cancels it. */
    public void heal(float amount) {
        if (!MinecraftForge.EVENT_BUS.post(new LivingHealEvent(this, amount))) m_21153_(health + amount);
    }

    /** Alive while not removed and with health left. */
    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0.0F; }
}
