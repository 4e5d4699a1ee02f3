// Stand-in replacement of the support library's android.support.v7.widget.SearchView, written from its callers.
package android.support.v7.widget;

import android.content.Context;

/**
 * The framework search view.
 */
public class SearchView extends android.widget.SearchView {
    /**
     * The support library's class extends LinearLayoutCompat, not the framework SearchView.
     */
    public SearchView(Context context) {
        super(context);
    }
}
