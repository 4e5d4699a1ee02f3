// Stand-in replacement of the support library's android.support.v7.widget.Toolbar, written from its callers.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework toolbar, so an activity can use it as its action bar.
 */
public class Toolbar extends android.widget.Toolbar {
    /**
     * The support library's class extends ViewGroup, not the framework Toolbar.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
