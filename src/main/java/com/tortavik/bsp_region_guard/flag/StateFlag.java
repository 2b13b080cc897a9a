/*
 * Handles a flag whose value is an allow or deny State, turning it into and out of command text,
 * display text and saved tags, with both words offered as suggestions. The memberBypass setting
 * and fallback flag are stored for other code to read.
 */
package com.tortavik.bsp_region_guard.flag;

import java.util.List;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A flag holding an allow or deny {@link State}, with a {@link #memberBypass()} setting
 * and an optional {@link #fallback()} flag.
 */
public final class StateFlag extends Flag<State> {
    private final boolean memberBypass;
    @Nullable
    private final StateFlag fallback;

    public StateFlag(String name, @Nullable State defaultValue, boolean memberBypass, @Nullable StateFlag fallback) {
        super(name, defaultValue);
        this.memberBypass = memberBypass;
        this.fallback = fallback;
    }

    public boolean memberBypass() {
        return memberBypass;
    }

    @Nullable
    public StateFlag fallback() {
        return fallback;
    }

    @Override
    public State parse(String input, FlagContext context) {
        State state = State.parse(input);
        // A null from State.parse means neither word matched, so the command gets an
        // IllegalArgumentException instead.
        if (state == null) {
            throw new IllegalArgumentException("'" + input + "' is not allow or deny");
        }
        return state;
    }

    @Override
    public String format(State value) {
        return value.key();
    }

    @Override
    public Tag save(State value) {
        return StringTag.m_129297_(value.key());
    }

    @Override
    @Nullable
    public State load(Tag tag) {
        // Loading does not throw: a non-string tag, or text State.parse cannot read, gives null.
        return (tag instanceof StringTag s) ? State.parse(s.m_7916_()) : null;
    }

    @Override
    public List<String> suggestions() {
        return List.of("allow", "deny");
    }
}
