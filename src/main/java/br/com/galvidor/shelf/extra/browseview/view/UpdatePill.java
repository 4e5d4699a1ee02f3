/*
 * Builds a tappable pill view that forwards taps to a controller. A tap can arrive as an ordinary
 * click or through the custom gesture listener. The listener's single tap calls performClick, so
 * both paths end in the same click listener and then in onUpdatePillTapped.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.controller.AbstractEntityViewController;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

public class UpdatePill extends FrameLayout implements HasOnGestureListener {

    @Inject
    BackgroundExecutor _executor;

    private OnGestureListener _gestureListener;
    private AbstractEntityViewController _viewController;

    public UpdatePill(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Injection runs in the constructor, so _executor is set before the view is used.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        addOnClickListener();

        // Answers true for down, single-tap-up and up events, marking each of them as handled.
        this._gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // performClick sends the gesture tap through the click listener set in
                // addOnClickListener.
                performClick();
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                return true;
            }
        };
    }


    // The view controller is notified when the pill is tapped
    public void setViewController(AbstractEntityViewController viewController) {
        this._viewController = viewController;
    }

    private void addOnClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before a controller is set are ignored.
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return this._gestureListener;
    }

}
