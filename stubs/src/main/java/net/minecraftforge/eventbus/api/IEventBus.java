// Stand-in for Forge 47's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Every @SubscribeEvent method of the object, by its parameter type. */
    void register(Object target);

    /** The consumer, for the event type read from it. */
    <T extends Event> void addListener(Consumer<T> listener);

    boolean post(Event event);
}
