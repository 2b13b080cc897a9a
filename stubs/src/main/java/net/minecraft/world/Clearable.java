// Stand-in for Minecraft's Clearable: something whose contents can be emptied.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();

    /** tryClear: empties the object when it is clearable. */
    static void m_18908_(Object o) {
        if (o instanceof Clearable c) c.m_6211_();
    }
}
