package br.com.galvidor.shelf.extra.content.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Video controls of the full screen player. The system bars come and go with the controls, so the
 * video covers the whole screen while the controls are hidden.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

    /**
     * These layout flags stay set whether or not the controls show, so the video keeps its
     * full-screen layout and does not jump when the bars come and go.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public FullscreenCustomVideoControls(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            getRootView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        } else {
            // Sticky immersive mode lets an edge swipe reveal the bars only briefly, so they stay
            // hidden without another call here.
            getRootView().setSystemUiVisibility(IMMERSIVE_FLAGS
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
