// Stand-in for net.minecraftforge.eventbus.api.IEventBus (Forge EventBus): register handlers, post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object: its @SubscribeEvent instance methods; a Class: its @SubscribeEvent static methods. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every listener of the event's class or a supertype; true when the event was canceled. */
    boolean post(Event event);
}
