// Stand-in replacement of the support library's android.support.v7.widget.LinearLayoutManager, written from its callers.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

/**
 * Lays the items out in a vertical list, row below row. Each row holds items whose span sizes add
 * up to at most the span count, side by side in equal columns; here the span count is 1, so a row
 * is one item ({@link GridLayoutManager} sets more). Scrolling adds the rows that come into view
 * and recycles the rows that leave it.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    int _spanCount = 1;
    /** First position of the first row shown, and that row's top relative to the top padding. */
    private int _anchorPosition = 0;
    private int _anchorOffset = 0;

    public LinearLayoutManager(Context context) {
    }

    int getSpanSize(int position) {
        return 1;
    }

    @Override
    boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        _anchorPosition = position;
        _anchorOffset = 0;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            _anchorPosition = 0;
            _anchorOffset = 0;
            return;
        }
        if (_anchorPosition >= count) {
            _anchorPosition = count - 1;
            _anchorOffset = 0;
        }
        int position = rowStart(_anchorPosition);
        int bottom = getPaddingTop() + _anchorOffset;
        int limit = bottomLimit();
        while (position < count && bottom < limit) {
            int end = rowEnd(position, count);
            bottom = addRow(recycler, position, end, bottom, false);
            position = end;
        }
        if (position >= count && bottom < limit) {
            // The last item ends above the bottom: scroll back towards the start to fill the gap
            scrollVerticallyBy(bottom - limit, recycler, state);
        } else {
            updateAnchor();
        }
    }

    /**
     * Moves the rows by dy, a row at a time: a row is added when the next one is about to come
     * into view and rows that left the view are recycled, so only the rows shown are kept.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int count = state.getItemCount();
        int top = getPaddingTop();
        int limit = bottomLimit();
        int remaining = Math.abs(dy);
        while (remaining > 0 && getChildCount() > 0) {
            // How far the rows shown can move before another row is needed
            int room;
            if (dy > 0) {
                int bottom = childrenBottom();
                int next = getPosition(getChildAt(getChildCount() - 1)) + 1;
                if (bottom <= limit && next < count) {
                    addRow(recycler, next, rowEnd(next, count), bottom, false);
                    continue;
                }
                room = bottom - limit;
            } else {
                View first = getChildAt(0);
                int edge = getDecoratedTop(first) - params(first).topMargin;
                int position = getPosition(first);
                if (edge >= top && position > 0) {
                    addRow(recycler, rowStart(position - 1), position, edge, true);
                    continue;
                }
                room = top - edge;
            }
            if (room <= 0) {
                break;
            }
            int step = Math.min(remaining, room);
            offsetChildrenVertical(dy > 0 ? -step : step);
            remaining -= step;
            recycleHiddenRows(recycler, state, top, limit);
        }
        updateAnchor();
        int consumed = Math.abs(dy) - remaining;
        return dy > 0 ? consumed : -consumed;
    }

    private int childrenBottom() {
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            bottom = Math.max(bottom, getDecoratedBottom(child) + params(child).bottomMargin);
        }
        return bottom;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.round(getPosition(getChildAt(0)) * averageItemHeight() - _anchorOffset);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : Math.round(state.getItemCount() * averageItemHeight());
    }

    /**
     * @return the height the shown rows take per item
     */
    private float averageItemHeight() {
        View first = getChildAt(0);
        int top = getDecoratedTop(first) - params(first).topMargin;
        return (childrenBottom() - top) / (float) getChildCount();
    }

    private int bottomLimit() {
        return _heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2 : getHeight() - getPaddingBottom();
    }

    private static RecyclerView.LayoutParams params(View child) {
        return (RecyclerView.LayoutParams) child.getLayoutParams();
    }

    /**
     * @return the position after the last item of the row that starts at start
     */
    private int rowEnd(int start, int count) {
        int used = 0;
        int position = start;
        while (position < count) {
            int span = Math.min(getSpanSize(position), _spanCount);
            if (used > 0 && used + span > _spanCount) {
                break;
            }
            used += span;
            position++;
        }
        return position;
    }

    /**
     * @return the first position of the row holding the given position
     */
    private int rowStart(int position) {
        if (_spanCount == 1) {
            return position;
        }
        int start = 0;
        while (true) {
            int end = rowEnd(start, position + 1);
            if (end > position) {
                return start;
            }
            start = end;
        }
    }

    /**
     * Adds and lays out the items [start, end) as one row, below the edge or above it.
     *
     * @return the row's far edge
     */
    private int addRow(RecyclerView.Recycler recycler, int start, int end, int edge, boolean above) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        int columnWidth = available / _spanCount;
        View[] views = new View[end - start];
        int rowHeight = 0;
        for (int position = start; position < end; position++) {
            View view = recycler.getViewForPosition(position);
            views[position - start] = view;
            if (above) {
                addView(view, position - start);
            } else {
                addView(view);
            }
            int span = Math.min(getSpanSize(position), _spanCount);
            measureChildWithMargins(view, available - columnWidth * span, 0);
            RecyclerView.LayoutParams lp = params(view);
            rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin);
        }
        int top = above ? edge - rowHeight : edge;
        int column = 0;
        for (int position = start; position < end; position++) {
            View view = views[position - start];
            RecyclerView.LayoutParams lp = params(view);
            int left = getPaddingLeft() + column * columnWidth + lp.leftMargin;
            layoutDecorated(view, left, top + lp.topMargin, left + getDecoratedMeasuredWidth(view),
                    top + lp.topMargin + getDecoratedMeasuredHeight(view));
            column += Math.min(getSpanSize(position), _spanCount);
        }
        return above ? top : top + rowHeight;
    }

    /**
     * Removes and recycles every row that lies wholly outside [top, bottom).
     */
    private void recycleHiddenRows(RecyclerView.Recycler recycler, RecyclerView.State state, int top, int bottom) {
        int count = state.getItemCount();
        int i = 0;
        while (i < getChildCount()) {
            int rowEnd = rowEnd(getPosition(getChildAt(i)), count);
            int j = i;
            int rowTop = Integer.MAX_VALUE;
            int rowBottom = Integer.MIN_VALUE;
            while (j < getChildCount() && getPosition(getChildAt(j)) < rowEnd) {
                View child = getChildAt(j);
                rowTop = Math.min(rowTop, getDecoratedTop(child) - params(child).topMargin);
                rowBottom = Math.max(rowBottom, getDecoratedBottom(child) + params(child).bottomMargin);
                j++;
            }
            if (rowBottom <= top || rowTop >= bottom) {
                for (int k = j - 1; k >= i; k--) {
                    removeAndRecycleView(getChildAt(k), recycler);
                }
            } else {
                i = j;
            }
        }
    }

    private void updateAnchor() {
        if (getChildCount() > 0) {
            View first = getChildAt(0);
            _anchorPosition = getPosition(first);
            _anchorOffset = getDecoratedTop(first) - params(first).topMargin - getPaddingTop();
        }
    }
}
