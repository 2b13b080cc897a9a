/*
 * Game tests for region triggers and the /rg trigger suggestions. The first test stores an enter
 * trigger in a region's typeData, listens for RegionTriggerEvent on the Forge bus, and moves a
 * mock player across the border with MovementTracker ticks. It checks the event count and the
 * player's position, then repeats the crossing with a cancelling listener, then queries
 * RegionGuardApi. Listeners, tracker state, triggers and the region are all removed in finally.
 * The second test calls TriggerSuggestions.suggest directly with fixed world lists and a fixed
 * position, checking the start index and the offered words after each typed token.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.command.TriggerSuggestions;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.trigger.Trigger;
import com.tortavik.bsp_region_guard.trigger.Triggers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Region triggers: an enter trigger firing its event and moving the player,
 * the public API seen from outside, and the destination suggestions of
 * /rg trigger.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class TriggerGameTests {
    private static final String EMPTY = "empty";

    /** A region carrying an enter trigger is entered: the event fires once
        and, absent a cancelling listener, the player is moved to the
        destination. Also reads the public API from outside the module. */
    @GameTest(m_177046_ = EMPTY)
    public void entering_fires_the_trigger_and_moves_the_player(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        Region r = new Region("tg_enter", level.m_46472_(),
            Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(9, 8, 9))),
            RegionType.PROTECTED);
        BlockPos target = h.m_177449_(new BlockPos(20, 3, 20));
        // The trigger is written into the region's typeData before the region is added to the
        // store, so it is already present at the first crossing. The destination is the centre of
        // block target, which is why the position check below can compare against target.
        Trigger.store(r.typeData(), List.of(new Trigger(
            RegionTriggerEvent.Cause.ENTER, "",
            level.m_46472_().m_135782_().toString(),
            target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5,
            0, "Whoosh")));
        RegionStore.get(level).add(r);

        AtomicInteger fired =
            new AtomicInteger();
        // Counts only events for tg_enter, so triggers from other regions in the same level do not
        // change the count.
        Consumer<
            RegionTriggerEvent> listener = e -> {
                if (e.regionId().equals("tg_enter")) fired.incrementAndGet();
            };
        // Registered with false for the cancelled argument, so this counter does not see events
        // that the cancelling listener below marks as cancelled.
        MinecraftForge.EVENT_BUS.addListener(
            EventPriority.NORMAL, false,
            RegionTriggerEvent.class, listener);
        try {
            BlockPos out = h.m_177449_(new BlockPos(11, 2, 5));
            BlockPos in = h.m_177449_(new BlockPos(8, 2, 5));
            p.m_6034_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
            MovementTracker.tick(p, 0L);
            p.m_6034_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
            // Moving from x=11 to x=8 crosses into the region, which runs from 2 to 9, producing
            // one ENTER event.
            MovementTracker.tick(p, 1L);

            h.m_246336_(fired.get() == 1, "the enter trigger fired once: " + fired.get());
            h.m_246336_(p.m_20183_().equals(target),
                "the player was moved to the trigger's destination on this server: "
                    + p.m_20183_());
            // A listener that cancels the event stops the local move.
            Consumer<
                RegionTriggerEvent> taker = e -> e.setCanceled(true);
            // HIGH priority runs this listener before the NORMAL counter, so the event is already
            // cancelled when the mover would act. fired is not checked again after this point.
            MinecraftForge.EVENT_BUS.addListener(
                EventPriority.HIGH, false,
                RegionTriggerEvent.class, taker);
            try {
                // The player was moved to target, outside the region, so it is put back at out to
                // give a fresh crossing. The tick numbers carry on from 2 so the tracker sees a
                // later tick.
                p.m_6034_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
                MovementTracker.tick(p, 2L);
                p.m_6034_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
                MovementTracker.tick(p, 3L);
                h.m_246336_(p.m_20183_().equals(in),
                    "a cancelling listener stops the local move");
            } finally {
                // taker is unregistered in its own finally, so a failed check cannot leave it
                // cancelling triggers in later tests.
                MinecraftForge.EVENT_BUS.unregister(taker);
            }
            // The public API, seen from outside the module — including
            // publish answering false when storage is off.
            h.m_246336_(RegionGuardApi.get().regions().regionIdsAt(level, in).contains("tg_enter"),
                "the API lists the region at the position");
            // No PVP flag is set on tg_enter, so the API should report it as allowed with no
            // player.
            h.m_246336_(RegionGuardApi.get().regions().allows(level, in, Flags.PVP, null),
                "the API answers flag questions");
            h.m_277053_(RegionGuardApi.get().mines().isMine(level, "tg_enter"),
                "and knows it is not a mine");
            h.m_277053_(RegionGuardApi.get().publish("x", "y", "z", ""),
                "publish reports false when storage is off");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            MovementTracker.clearAll();
            // Triggers.clearAll runs alongside MovementTracker.clearAll so that no trigger state
            // from this region carries over to the next test.
            Triggers.clearAll();
            RegionStore.get(level).remove("tg_enter");
            p.m_146870_();
        }
        h.m_177412_();
    }

    /** Suggestions for /rg trigger, word by word: the destination is offered
        as here, worlds or coordinates. */
    @GameTest(m_177046_ = EMPTY)
    public void trigger_destinations_are_suggested_word_by_word(GameTestHelper h) {
        List<String> worlds = List.of(
            "minecraft:overworld", "minecraft:the_nether");
        List<String> remote = List.of(
            "survival-2/minecraft:overworld");
        // The admin's position, which the suggestions later offer both as one "120 64 -40" string
        // and coordinate by coordinate.
        int[] at = {120, 64, -40};

        // First word: "here", this server's worlds in both forms, other servers'.
        TriggerSuggestions.Result first = TriggerSuggestions.suggest(
            "enter", "", at, worlds, remote);
        // start 0 means the suggestions replace the text from its first character. Worlds appear
        // in full and without the minecraft: prefix, while remote worlds keep their server/
        // prefix.
        h.m_246336_(first.start() == 0 && first.suggestions().containsAll(
                List.of("here", "minecraft:overworld", "overworld",
                    "survival-2/minecraft:overworld")),
            "first word: here, this server's worlds (short too) and other servers' worlds: "
                + first.suggestions());

        // Narrowing by the token typed so far.
        TriggerSuggestions.Result partial = TriggerSuggestions.suggest(
            "enter", "surv", at, worlds, remote);
        // "surv" matches only the remote world, so the list must equal exactly that one entry,
        // with no local worlds.
        h.m_246336_(partial.suggestions().equals(
                List.of("survival-2/minecraft:overworld")),
            "narrowed by what is typed: " + partial.suggestions());

        // After a full world token and a space: the admin's own position.
        TriggerSuggestions.Result x = TriggerSuggestions.suggest(
            "enter", "survival-2/minecraft:overworld ", at, worlds, remote);
        // start equals the length of the typed text, trailing space included, so the next
        // suggestions begin right after it. Both the full triple and the lone x value 120 are
        // offered.
        h.m_246336_(x.start() == "survival-2/minecraft:overworld ".length()
                && x.suggestions().contains("120 64 -40")
                && x.suggestions().contains("120"),
            "then the admin's own position: " + x.suggestions());

        // The last coordinate, then the message — free text, no suggestions.
        TriggerSuggestions.Result z = TriggerSuggestions.suggest(
            "enter", "nether 120 64 ", at, worlds, remote);
        // With world, x and y already typed, only z of the position, -40, is left to offer.
        h.m_246336_(z.suggestions().equals(List.of("-40")),
            "the last coordinate: " + z.suggestions());
        TriggerSuggestions.Result message = TriggerSuggestions.suggest(
            "enter", "here Welc", at, worlds, remote);
        // here stands for the whole destination, so the text after it is the message and gets no
        // suggestions.
        h.m_246336_(message.suggestions().isEmpty(),
            "nothing after here: the rest is a free message");

        // A timer asks for seconds first.
        TriggerSuggestions.Result timer = TriggerSuggestions.suggest(
            "timer", "", at, worlds, remote);
        // For timer the first word is the seconds, so 60 is offered and the destinations are not.
        h.m_246336_(timer.suggestions().contains("60")
                && !timer.suggestions().contains("here"),
            "a timer asks for seconds first: " + timer.suggestions());
        TriggerSuggestions.Result afterSeconds = TriggerSuggestions.suggest(
            "timer", "60 ", at, worlds, remote);
        h.m_246336_(afterSeconds.suggestions().contains("here"),
            "then the destination");

        // From the console there is no position to offer.
        TriggerSuggestions.Result console = TriggerSuggestions.suggest(
            "enter", "overworld ", null, worlds, remote);
        // A null position means there are no coordinates to offer, so after a world the list is
        // empty.
        h.m_246336_(console.suggestions().isEmpty(),
            "no position to offer from the console");
        h.m_177412_();
    }
}
