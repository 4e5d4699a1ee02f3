package br.com.galvidor.shelf.extra.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;

import javax.inject.Inject;

/**
 * Cross-fades from one slide (state) view to the next; a new transition ends the running one.
 */
public class SlideshowAnimator {

    @Inject AnimatorSetFactory _animatorSetFactory;

    private AnimatorSet _animatorSet = null;

    public SlideshowAnimator() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Fades out from and fades in to over durationMs, then runs endAction. With no duration or no
     * view to fade from, the swap is immediate.
     */
    public void transition(final View from, final View to, int durationMs, final Runnable endAction) {
        // The running transition is finished first, so its endAction runs before the new one
        // starts.
        end();
        to.setVisibility(View.VISIBLE);
        if (durationMs <= 0 || from == null) {
            to.setAlpha(1f);
            // This path runs endAction synchronously, before transition returns.
            endAction.run();
            return;
        }

        to.setAlpha(0f);
        AnimatorSet animatorSet = _animatorSetFactory.createAnimatorSet();
        // The fade starts from the current alpha, so an interrupted fade-out carries on without a
        // jump.
        animatorSet.playTogether(ObjectAnimator.ofFloat(from, View.ALPHA, from.getAlpha(), 0f),
                ObjectAnimator.ofFloat(to, View.ALPHA, 0f, 1f));
        animatorSet.setDuration(durationMs);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            // There is one flag per transition, so ending an old set can't block the next set's
            // action.
            private boolean _ended = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                // end() and cancel() may both report an end; the action runs once.
                if (!_ended) {
                    _ended = true;
                    to.setAlpha(1f);
                    endAction.run();
                }
            }
        });
        _animatorSet = animatorSet;
        animatorSet.start();
    }

    /**
     * Jumps a running transition to its end.
     */
    public void end() {
        if (_animatorSet != null) {
            AnimatorSet animatorSet = _animatorSet;
            // The field is cleared before end(), so an endAction that starts a new transition
            // finds nothing left to end.
            _animatorSet = null;
            animatorSet.end();
        }
    }
}
