package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container of one entity (article or browse page) in a collection view. Its controller places it
 * side by side with the other entities through FrameLayout params and stacks the splash screen,
 * the paywall and the update pill over its content.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Content controllers size their views with plain ViewGroup params, also once the views are
     * added; those become FrameLayout params before measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // FrameLayout's own measure and layout cast every child's params to
            // FrameLayout.LayoutParams, so foreign params are converted here, keeping their width
            // and height, before that cast happens.
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        // This runs after the loop so the parent measures children that already carry FrameLayout
        // params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
