// Stand-in for Forge's IEventBus: listeners by priority, posting, cancellation.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the consumer's parameter. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** An object's (or, given a Class, the class's static) @SubscribeEvent methods. */
    void register(Object target);

    /** Removes what register or addListener added for this object or consumer. */
    void unregister(Object target);

    /** Runs the listeners; true when a cancelable event ends up cancelled. */
    boolean post(Event event);
}
