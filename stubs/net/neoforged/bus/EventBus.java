// Stand-in for the host's net.neoforged.bus.EventBus (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Listeners run in registration order with no priorities; an addListener lambda has no recorded
 * event type, so post calls it for every event and swallows only the cast failure showing it
 * targets another type, where NeoForge resolves that type at registration.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) { listeners.add(new Listener(null, (Consumer<Event>) listener)); }

    // An object: its instance methods; a Class: its static ones.
    public void register(Object target) {
        Class<?> c = target instanceof Class<?> k ? k : target.getClass();
        Object instance = target == c ? null : target;
        for (Method m : c.getMethods()) {
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            Object receiver = isStatic ? null : instance;
            if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0]) || (isStatic ? target != c : instance == null)) continue;
            m.setAccessible(true);
            listeners.add(new Listener(m.getParameterTypes()[0], e -> {
                try {
                    m.invoke(receiver, e);
                } catch (InvocationTargetException x) {
                    if (x.getCause() instanceof RuntimeException r) throw r;
                    if (x.getCause() instanceof Error r) throw r;
                    throw new RuntimeException(x.getCause());
                } catch (IllegalAccessException x) {
                    throw new RuntimeException(x);
                }
            }));
        }
    }

    public <T extends Event> T post(T event) {
        for (Listener l : listeners) {
            if (l.type != null && !l.type.isInstance(event)) continue;
            try {
                l.call.accept(event);
            } catch (ClassCastException e) {
                // A lambda listener for another event type: the cast of its parameter fails in its accept frame, right above post().
                StackTraceElement[] st = e.getStackTrace();
                boolean atEntry = false;
                for (int i = 0; i < Math.min(2, st.length); i++) atEntry |= st[i].getClassName().equals(EventBus.class.getName());
                if (l.type != null || !atEntry || !String.valueOf(e.getMessage()).startsWith("class " + event.getClass().getName() + " cannot be cast")) throw e;
            }
        }
        return event;
    }
}
