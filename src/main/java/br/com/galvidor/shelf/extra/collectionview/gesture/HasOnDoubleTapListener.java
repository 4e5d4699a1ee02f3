/*
 * Lets an implementer hand out a platform double-tap listener to whoever asks for it.
 */
package br.com.galvidor.shelf.extra.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
