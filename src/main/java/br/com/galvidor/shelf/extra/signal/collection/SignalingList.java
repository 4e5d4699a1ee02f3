/*
 * Common type for the signaling lists; it declares nothing beyond Iterable.
 */
package br.com.galvidor.shelf.extra.signal.collection;

public interface SignalingList<E> extends Iterable<E> {
}
