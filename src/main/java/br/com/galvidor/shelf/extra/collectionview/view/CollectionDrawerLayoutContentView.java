package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Content view for the drawer layout that reverses the order in which its children
 * are traversed for accessibility.
 */
public class CollectionDrawerLayoutContentView extends FrameLayout {

    /**
     * Adds the visible children for accessibility in reverse order.
     *
     * @param childrenForAccessibility - the array list we need to add our children to
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        //we iterate backwards because we want the children to read from top to bottom
        final int childCount = getChildCount();
        // The last child added is drawn on top, so reading from the end gives a top-to-bottom
        // order.
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            // Hidden and gone children are left out of accessibility traversal.
            if (child.getVisibility() == VISIBLE) {
                if (child.isImportantForAccessibility()) {
                    childrenForAccessibility.add(child);
                } else {
                    child.addChildrenForAccessibility(childrenForAccessibility);
                }
            }
        }
    }

    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
