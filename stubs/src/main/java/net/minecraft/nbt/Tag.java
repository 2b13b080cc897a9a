// Stand-in for Minecraft's Tag: one NBT value, with the NBT type numbers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte getId();

    /** Writes the payload (no type byte, no name) in the NBT binary format. */
    void write(DataOutput out) throws IOException;

    /** copy */
    Tag m_6426_();

    /** getAsString: the plain text of the value. */
    default String m_7916_() { return toString(); }
}
