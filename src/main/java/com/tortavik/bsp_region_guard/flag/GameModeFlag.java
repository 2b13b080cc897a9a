/*
 * Flag holding a game mode (GameType) with no default. Input is lower-cased with Locale.ROOT and
 * looked up with a null fallback, so unknown text throws in parse. The mode's name string feeds
 * format, save and suggestions, and load runs a saved StringTag back through the same lookup,
 * giving null for other tags.
 */
package com.tortavik.bsp_region_guard.flag;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public final class GameModeFlag extends Flag<GameType> {

    public GameModeFlag(String name) {
        super(name, null);
    }

    @Override
    public GameType parse(String input, FlagContext context) {
        GameType type = GameType.m_46402_(input.toLowerCase(Locale.ROOT), null);
        if (type == null)
            throw new IllegalArgumentException("'" + input + "' is not a game mode");
        return type;
    }

    @Override
    public String format(GameType value) {
        return value.m_46405_();
    }

    @Override
    public Tag save(GameType value) {
        return StringTag.m_129297_(value.m_46405_());
    }

    @Override
    public @Nullable GameType load(Tag tag) {
        return tag instanceof StringTag s ? GameType.m_46402_(s.m_7916_(), null) : null;
    }

    @Override
    public List<String> suggestions() {
        return Arrays.stream(GameType.values()).map(GameType::m_46405_).toList();
    }
}
