package com.tortavik.bsp_region_guard;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Start;

/** Each test starts the mod through the stand-in's start, in a run folder of its own, as an operator, and stops it after. */
public abstract class StartedGame {
    @TempDir
    protected Path run;
    protected Start game;
    protected ServerPlayer player;

    @BeforeEach
    void startGame() {
        game = new Start(run, "Tester", true);
        player = game.player;
    }

    @AfterEach
    void stopGame() {
        game.stop();
    }

    /** Runs a typed line as the player (see Start.line) and answers what the player received meanwhile, one line each. */
    protected String run(String line) {
        int from = player.received.size();
        game.line(line);
        return String.join("\n", player.received.subList(from, player.received.size()));
    }
}
