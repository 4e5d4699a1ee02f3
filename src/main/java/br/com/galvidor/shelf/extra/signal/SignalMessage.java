/*
 * Pairs a dispatched value with the object that sent it; only the sender has a getter.
 */
package br.com.galvidor.shelf.extra.signal;

public class SignalMessage<T> {

    private T _data;
    private Object _sender;

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    /**
     * @return the sender
     */
    public Object getSender() {
        return _sender;
    }

}
