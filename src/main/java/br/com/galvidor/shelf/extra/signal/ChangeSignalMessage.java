/*
 * A signal message that carries the new value as its data and also keeps the value from before the
 * change.
 */
package br.com.galvidor.shelf.extra.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }
}
