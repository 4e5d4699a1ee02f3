/*
 * Registration contract for a signal, whose handlers receive each dispatched value of type T
 * through onDispatch.
 */
package br.com.galvidor.shelf.extra.signal;

public interface Signal<T> {
    public interface Handler<T> {
        public void onDispatch(T data);
    }

    public void add(Handler<T> handler);

    public void addOnce(Handler<T> handler);

    public void remove(Handler<T> handler);

    public void removeAll();
}
