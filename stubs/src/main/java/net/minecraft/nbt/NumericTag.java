// Stand-in for Minecraft's NumericTag: a number tag, readable as any number type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** getAsNumber */
    public abstract Number m_8103_();

    public int m_7047_() { return m_8103_().intValue(); }
    public double m_7061_() { return m_8103_().doubleValue(); }
    public byte m_7063_() { return m_8103_().byteValue(); }

    @Override public Tag m_6426_() { return this; }
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }
    @Override public int hashCode() { return m_8103_().hashCode(); }
}
