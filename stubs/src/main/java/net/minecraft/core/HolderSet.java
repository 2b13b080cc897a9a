// Stand-in for Minecraft's HolderSet: Named is the list of a tag's members.
package net.minecraft.core;

import java.util.List;

public final class HolderSet {
    private HolderSet() {}

    public static final class Named<T> {
        private final List<Holder<T>> members;

        public Named(List<Holder<T>> members) { this.members = members; }

        public int m_203632_() { return members.size(); }
        public Holder<T> m_203662_(int i) { return members.get(i); }
    }
}
