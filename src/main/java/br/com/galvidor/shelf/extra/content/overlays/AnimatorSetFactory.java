package br.com.galvidor.shelf.extra.content.overlays;

import android.animation.AnimatorSet;

/**
 * Creates instances of {@link android.animation.AnimatorSet}.
 */
public class AnimatorSetFactory {

    /**
     * Creates an instance of {@link android.animation.AnimatorSet}.
     */
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
