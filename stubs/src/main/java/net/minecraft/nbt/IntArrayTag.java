// Stand-in for Minecraft's IntArrayTag: an int[] value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike Minecraft's IntArrayTag, which is a list of IntTags, this stub is a bare Tag.
 */
public class IntArrayTag implements Tag {
    final int[] value;

    public IntArrayTag(int[] value) { this.value = value; }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }
    @Override public Tag m_6426_() { return new IntArrayTag(value.clone()); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) b.append(i == 0 ? "" : ",").append(value[i]);
        return b.append(']').toString();
    }
}
