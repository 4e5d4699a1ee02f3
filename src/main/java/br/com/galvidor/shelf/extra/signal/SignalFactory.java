/*
 * Creates signals. Each signal keeps its handlers in a WeakHashMap whose Boolean value marks a
 * one-shot registration. Registration and removal lock the signal itself. Dispatch takes a
 * snapshot of the handlers under that lock, drops the one-shot entries from the map, and then
 * calls every handler in the snapshot outside the lock, so a handler that changes the
 * registrations does not disturb the iteration. Keys are held weakly, so a handler reachable only
 * through the signal can disappear before any dispatch.
 */
package br.com.galvidor.shelf.extra.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utilizada para criar signals que podem ser consumidos dentro da aplicação. Vale lembrar
 * que sinais são assemelhados a múltiplos callbacks.
 * 
 */
@Singleton
public class SignalFactory {
    public static class SignalImpl<T> implements Signal<T> {
        /**
         * Adding a handler that is already present only overwrites its flag. Each handler is
         * therefore called at most once per dispatch, and calling add after addOnce makes it
         * permanent again.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

        private SignalImpl() {
        }

        public void add(final Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        public void addOnce(final Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        public void remove(final Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(final T data) {
            List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();
            synchronized (this) {
                final Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
                final Iterator<Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator();
                while (it.hasNext()) {
                    final Map.Entry<Handler<T>, Boolean> entry = it.next();
                    listenersClone.add(entry.getKey());
                    if (entry.getValue())
                        it.remove();
                }
            }
            
            for (Handler<T> handler : listenersClone) {
                handler.onDispatch(data);
            }
        }
    }

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        final SignalImpl<T> result = new SignalImpl<T>();
        return result;
    }
}
