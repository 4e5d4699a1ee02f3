// Stand-in replacement of the support library's android.support.v7.widget.GridLayoutManager, written from its callers.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A vertical list of rows, each split into spanCount equal columns; an item takes as many
 * columns as its {@link SpanSizeLookup} says.
 */
public class GridLayoutManager extends LinearLayoutManager {
    private SpanSizeLookup _spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        _spanCount = spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        _spanSizeLookup = spanSizeLookup;
    }

    @Override
    int getSpanSize(int position) {
        return _spanSizeLookup.getSpanSize(position);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static abstract class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
