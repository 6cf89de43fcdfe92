// Stand-in for Forge's EventBus implementation (Forge EventBus): listeners by event type, called in registration order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event argument");
            }
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            listeners.add(new Listener(m.getParameterTypes()[0], event -> invoke(m, receiver, event)));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException r) throw r;
            if (c instanceof Error err) throw err;
            throw new RuntimeException(c);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(eventTypeOf(listener), (Consumer<Event>) listener));
    }

    /** Lambdas lose their generic type: feed the consumer a plain Object; its own cast fails and names the type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<?> eventTypeOf(Consumer<?> listener) {
        // Forge reads the event type from the lambda's generic signature; this stub instead calls
        // the listener with a plain Object and takes the class name from the cast error.
        try {
            ((Consumer) listener).accept(new Object());
        } catch (ClassCastException e) {
            String msg = String.valueOf(e.getMessage());
            String marker = "cannot be cast to class ";
            int i = msg.indexOf(marker);
            if (i >= 0) {
                String name = msg.substring(i + marker.length()).split("[ (]")[0];
                try {
                    return Class.forName(name, false, listener.getClass().getClassLoader());
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        throw new IllegalArgumentException("Cannot resolve the event type of listener " + listener);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            // Every matching listener runs in registration order whether or not the event is
            // canceled; Forge orders listeners by priority and skips canceled events for those
            // that do not ask to receive them.
            if (l.type().isInstance(event)) l.call().accept(event);
        }
        return event.isCanceled();
    }
}
