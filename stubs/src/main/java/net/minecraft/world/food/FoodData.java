// Stand-in for Minecraft's FoodData: a player's hunger level, its exhaustion (nothing spends it here) and its natural regeneration.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float exhaustion;
    private int regenTimer;

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }

    public float m_150380_() { return exhaustion; }
    public void m_150378_(float exhaustion) { this.exhaustion = exhaustion; }

    /** Exhaustion builds up to 40. */
    public void addExhaustion(float amount) {
        exhaustion = Math.min(exhaustion + amount, 40.0F);
    }

    /** The player's food tick: a hurt player fed to 18 or more heals 1 every 80 ticks. */
    public void tick(Player player) {
        if (foodLevel >= 18 && player.m_21223_() < player.m_21233_() && ++regenTimer >= 80) {
            regenTimer = 0;
            player.heal(1.0F);
        }
    }
}
