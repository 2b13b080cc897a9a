package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.StartedGame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Drives the in-process client's screen as a player would: draws a frame, clicks where a text was drawn, types. */
abstract class ScreenGame extends StartedGame {
    static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** Draws a frame and answers the texts the screen drew (not the world's labels), keys without the mod's prefix. */
    static List<String> frame() {
        return drawn().stream().map(d -> d.text().replace("bsp_region_guard.", "")).toList();
    }

    static List<GuiGraphics.Drawn> drawn() {
        Minecraft mc = Minecraft.m_91087_();
        Screen open = mc.f_91080_;
        mc.f_91080_ = null;
        mc.renderFrame(0, 0);
        int world = GuiGraphics.drawn.size();
        mc.f_91080_ = open;
        mc.renderFrame(0, 0);
        return GuiGraphics.drawn.subList(world, GuiGraphics.drawn.size());
    }

    /** Clicks the {@code nth} text drawn as {@code key} (Tr key or plain text) and runs a tick. */
    void click(String key, int nth) {
        var at = drawn().stream().filter(d -> d.text().replace("bsp_region_guard.", "").equals(key)).skip(nth)
                .findFirst().orElseThrow(() -> new AssertionError(key + " not drawn on " + screen() + ": " + frame()));
        Screen s = screen();
        s.m_6375_(at.x() + at.width() / 2.0, at.y() + 2, 0);
        s.m_6348_(at.x() + at.width() / 2.0, at.y() + 2, 0);
        game.tick();
    }

    void click(String key) {
        click(key, 0);
    }

    /** Clicks the first block a block browser shows once {@code query} is typed, its cell (dx, dy) from the typed text. */
    void pickFirst(String query, int dx, int dy) {
        var hint = drawn().stream().filter(d -> d.text().endsWith("search_blocks_hint")).findFirst().orElseThrow();
        screen().m_6375_(hint.x() + 2, hint.y() + 2, 0);
        for (char c : query.toCharArray()) screen().charTyped(c, 0);
        var box = drawn().stream().filter(d -> d.text().equals(query)).findFirst().orElseThrow();
        double s = box.width() / (query.length() * 6.0); // the screen's scale
        screen().m_6375_(box.x() + dx * s, box.y() + dy * s, 0);
        screen().m_6348_(box.x() + dx * s, box.y() + dy * s, 0);
        game.tick();
    }

    /** Types the text into the focused field and presses Enter. */
    void type(String text) {
        for (char c : text.toCharArray()) screen().charTyped(c, 0);
        screen().m_7933_(257, 0, 0);
        game.tick();
    }
}
