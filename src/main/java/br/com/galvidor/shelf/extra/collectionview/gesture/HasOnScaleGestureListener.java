/*
 * Lets an implementer supply a platform pinch-scale listener to whoever asks for it.
 */
package br.com.galvidor.shelf.extra.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
