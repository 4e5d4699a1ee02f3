/*
 * An ArrayList holding add, remove and reorder signals. Adds dispatch the added elements, and
 * removals and clear dispatch the removed ones, each in a new list built after the underlying
 * change succeeds. Listeners run synchronously on the calling thread, after the list has already
 * changed. Every signal comes from the static SignalFactory, which must be injected before the
 * first instance exists.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 4281171889657403472L;
    @Inject
    static SignalFactory _signalFactory;

    /**
     * Field initializers run during construction, so a null static factory makes construction fail
     * at this line.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public boolean add(final E object) {
        boolean result = false;
        // ArrayList.add always returns true, so this add signals every element it appends.
        if (super.add(object)) {
            List<E> changeInformationList = new ArrayList<E>();
            changeInformationList.add(object);
            _addSignal.dispatch(changeInformationList);
            result = true;
        }

        return result;
    }

    @Override
    public void add(final int index, final E object) {
        super.add(index, object);
        List<E> changeInformationList = new ArrayList<E>();
        changeInformationList.add(object);
        _addSignal.dispatch(changeInformationList);
    }

    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        boolean result = false;
        // super.addAll returns false only for an empty collection, so nothing is signalled then.
        // Listeners get a separate list copied from the argument.
        if (super.addAll(collection)) {
            final List<E> list = new ArrayList<E>(collection);
            _addSignal.dispatch(list);
            result = true;
        }

        return result;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends E> collection) {
        boolean result = false;

        if (super.addAll(index, collection)) {
            final List<E> list = new ArrayList<E>(collection);
            _addSignal.dispatch(list);
            result = true;
        }

        return result;
    }

    @Override
    public void clear() {
        // Copia os elementos antes de limpar para notificá-los como removidos.
        if (!isEmpty()) {
            @SuppressWarnings("unchecked")
            final List<E> removes = (List<E>) this.clone();
            super.clear();
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public E remove(final int index) {
        E result = null;

        final List<E> changeInformationList = new ArrayList<E>();
        // An invalid index throws before any signal is sent. A null result means the slot held
        // null, and removing that null sends no signal.
        result = super.remove(index);

        if (result != null) {
            changeInformationList.add(result);
            _removeSignal.dispatch(changeInformationList);
        }

        return result;
    }

    @Override
    public boolean remove(final Object object) {
        boolean result = false;
        if (super.remove(object)) {
            @SuppressWarnings("unchecked")
            List<E> changeInformationList = new ArrayList<E>();
            changeInformationList.add((E) object);
            _removeSignal.dispatch(changeInformationList);
            result = true;
        }

        return result;
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        boolean result = false;
        // The signal lists the argument's elements, not the ones actually found. Removing [a, z]
        // from [a, b] signals [a, z], and removing [a] from [a, a, b] signals a once.
        if (super.removeAll(collection)) {
            final List<E> list = new ArrayList<E>();
            for (final Object object : collection) {
                @SuppressWarnings("unchecked")
                final E castedObject = (E) object;
                list.add(castedObject);
            }

            _removeSignal.dispatch(list);
            result = true;
        }

        return result;
    }
}
