// Stand-in for Minecraft's ByteTag: a byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Each ByteTag here is a new object, boolean ones too, while Minecraft hands out cached shared
 * instances.
 */
public class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) { this.value = value; }

    /** valueOf(boolean): 1 or 0 */
    public static ByteTag m_128273_(boolean b) { return new ByteTag((byte) (b ? 1 : 0)); }

    @Override public Number m_8103_() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
