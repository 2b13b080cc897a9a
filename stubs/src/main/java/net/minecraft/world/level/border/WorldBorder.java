// Stand-in for Minecraft's WorldBorder: a level's square border, a centre and a side length.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ;
    private double size = 6.0E7;

    public void m_61949_(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void m_61917_(double size) { this.size = size; }

    public double m_61959_() { return size; }

    public double m_6347_() { return centerX; }

    public double m_6345_() { return centerZ; }
}
