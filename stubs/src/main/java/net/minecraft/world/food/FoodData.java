// Stand-in for Minecraft's FoodData: a player's hunger level and its exhaustion (nothing spends it here).
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float exhaustion;

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }

    public float m_150380_() { return exhaustion; }
    public void m_150378_(float exhaustion) { this.exhaustion = exhaustion; }

    /** Exhaustion builds up to 40. */
    public void addExhaustion(float amount) {
        exhaustion = Math.min(exhaustion + amount, 40.0F);
    }
}
