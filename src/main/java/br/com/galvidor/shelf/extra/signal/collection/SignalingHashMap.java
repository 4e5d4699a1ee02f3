/*
 * A ConcurrentHashMap that dispatches added values on put and putAll, and removed values on remove
 * and clear, using signals from the static SignalFactory. Signals carry values only, never keys,
 * and are sent after the map has changed, on the caller's thread.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    public void clear() {
        final List<V> removes = new ArrayList<V>(this.values());
        super.clear();

        if (!removes.isEmpty())
            _removeSignal.dispatch(removes);
    }

    @Override
    public V put(final K key, final V object) {
        // The add signal fires even when put replaces an existing value; the old value is returned
        // but not signalled as removed.
        final V result = super.put(key, object);
        List<V> changeInformationList = new ArrayList<V>();
        changeInformationList.add(object);
        _addSignal.dispatch(changeInformationList);

        return result;
    }

    public void putAll(final Map<? extends K, ? extends V> collection) {
        for (Map.Entry<? extends K, ? extends V> entry : collection.entrySet()) {
            // Entries go through super.put, so putAll sends one batched signal instead of one
            // signal per entry.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!collection.isEmpty()) {
            final List<V> list = new ArrayList<V>(collection.values());
            _addSignal.dispatch(list);
        }
    }

    @Override
    public V remove(final Object key) {
        final V result;
        final V removed = super.remove(key);
        // ConcurrentHashMap stores no null values, so null means the key was absent and nothing is
        // signalled.
        if (removed != null) {
            List<V> changeInformationList = new ArrayList<V>();
            changeInformationList.add(removed);
            _removeSignal.dispatch(changeInformationList);
            result = removed;
        } else
            result = null;

        return result;
    }

    @Override
    public Map<K, V> clone() {
        // Returns a plain HashMap copy, so changes to the clone send no signals.
        return new HashMap<K, V>(this);
    }
}
