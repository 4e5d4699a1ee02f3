/*
 * Lets an implementer supply this package's scroll-aware gesture listener.
 */
package br.com.galvidor.shelf.extra.collectionview.gesture;

public interface HasOnGestureListener {
    public OnGestureListener getOnGestureListener();
}
