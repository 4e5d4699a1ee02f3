/*
 * Lays out up to five preview views side by side in one horizontal strip. The strip is measured at
 * the full offered width and one fifth of the offered height. It is split into five equal columns
 * with a one-pixel margin on each side of every column. The column order, left to right, is far
 * left, near left, in view, near right and far right. setMaxSize hands the same preview bitmap
 * limit to every slot that is present.
 */
package br.com.galvidor.shelf.extra.placeholder.peekaboo;

import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;

public class PeekabooController extends ViewGroup  {
    /**
     * The slots run in screen order, with farLeft in the first fifth of the width through farRight
     * in the last fifth.
     */
    private PeekabooView _farLeft;
    private PeekabooView _nearLeft;
    private PeekabooView _inView;
    private PeekabooView _nearRight;
    private PeekabooView _farRight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedWidth = width;
        // The strip takes one fifth of the offered height whatever the spec mode is, so an offered
        // 1500 px gives a 300 px tall strip.
        int calculatedHeight = height / 5;
        setMeasuredDimension(calculatedWidth, calculatedHeight);

        // Each child is measured 2 px narrower than its column so that the 1 px gaps in onLayout
        // fit. For a 1000 px width, every child is 198 px wide.
        int widthSpec = MeasureSpec.makeMeasureSpec(calculatedWidth / 5 - 2, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY);

        if (_inView != null)
            _inView.measure(widthSpec, heightSpec);
        if (_nearLeft != null)
            _nearLeft.measure(widthSpec, heightSpec);
        if (_nearRight != null)
            _nearRight.measure(widthSpec, heightSpec);
        if (_farLeft != null)
            _farLeft.measure(widthSpec, heightSpec);
        if (_farRight != null)
            _farRight.measure(widthSpec, heightSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Column bounds are k/5 of the measured width, multiplied before the integer division. For
        // 1000 px the in-view slot spans 401 to 599, which is 198 px and matches the measured
        // child width.
        if (_inView != null)
            _inView.layout(getMeasuredWidth() * 2/5 + 1, 0, getMeasuredWidth() * 3/5 - 1, getMeasuredHeight());
        if (_nearRight != null)
            _nearRight.layout(getMeasuredWidth() * 3/5 + 1, 0, getMeasuredWidth() * 4/5 - 1, getMeasuredHeight());
        if (_nearLeft != null)
            _nearLeft.layout(getMeasuredWidth() * 1/5 + 1, 0, getMeasuredWidth() * 2/5 - 1, getMeasuredHeight());
        // The left edge starts at 1 rather than 0, keeping the same 1 px margin as the other
        // columns.
        if (_farLeft != null)
            _farLeft.layout(1, 0, getMeasuredWidth() * 1/5 - 1, getMeasuredHeight());
        if (_farRight != null)
            _farRight.layout(getMeasuredWidth() * 4/5 + 1, 0, getMeasuredWidth() - 1, getMeasuredHeight());
    }

    /**
     * Passes the maximum preview bitmap size on to all peekaboo views.
     * @param maxDimension A {@link Dimension} max size.
     */
    public void setMaxSize(Dimension maxDimension) {
        // As in measure and layout, a slot that is null is skipped.
        if (_inView != null)
            _inView.setMaxSize(maxDimension);
        if (_nearRight != null)
            _nearRight.setMaxSize(maxDimension);
        if (_nearLeft != null)
            _nearLeft.setMaxSize(maxDimension);
        if (_farRight != null)
            _farRight.setMaxSize(maxDimension);
        if (_farLeft != null)
            _farLeft.setMaxSize(maxDimension);
    }

    protected PeekabooController() {
        super(null);
    }
}
