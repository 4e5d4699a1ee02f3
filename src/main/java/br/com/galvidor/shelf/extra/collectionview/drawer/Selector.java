package br.com.galvidor.shelf.extra.collectionview.drawer;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

/**
 * Holds the single selected item of a list and dispatches a signal when the selection changes.
 */
public class Selector<T> {
    private final SignalFactory.SignalImpl<T> _selectionChangedSignal;
    private T _selection = null;

    public Selector(SignalFactory signalFactory) {
        _selectionChangedSignal = signalFactory.createSignal();
    }

    public synchronized boolean isSelected(T item) {
        return item != null && item.equals(_selection);
    }

    public synchronized T getSelection() {
        return _selection;
    }

    public void setSelection(T item) {
        boolean changed;
        synchronized (this) {
            changed = item == null ? _selection != null : !item.equals(_selection);
            _selection = item;
        }
        if (changed) {
            _selectionChangedSignal.dispatch(item);
        }
    }
}
