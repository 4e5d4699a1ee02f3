package br.com.galvidor.shelf.extra.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at bounds given in the units of a frame (article or overlay coordinates),
 * scaled by this view's width over the frame's width. Zoom and viewport changes are passed on to
 * the children that are scalable, each with its own visible part.
 */
public class BoundsLayout extends ViewGroup implements IScalableContent {

    /**
     * The child's bounds, in the same units as the frame, and the content told about zoom, if any.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final Rect bounds;
        public final IScalableContent scalable;

        public LayoutParams(Rect bounds, IScalableContent scalable) {
            // This width and height are in frame units, not pixels. onMeasure sets the real size.
            super(bounds.width(), bounds.height());
            // Copied, so later changes to the caller's Rect do not move the child.
            this.bounds = new Rect(bounds);
            this.scalable = scalable;
        }
    }

    private final Rect _frame;
    private final Rect _childRect = new Rect();
    private final Rect _childViewport = new Rect();

    /**
     * @param frame the area this layout covers; children bounds use the same units
     */
    public BoundsLayout(Context context, Rect frame) {
        super(context);
        _frame = new Rect(frame);
    }

    public Rect getFrame() {
        return _frame;
    }

    /**
     * Adds the content's view at the given bounds.
     */
    public void addChild(IContent content, Rect bounds) {
        View child = content.getView();
        // The content object takes precedence over its view when both are scalable.
        IScalableContent scalable = content instanceof IScalableContent ? (IScalableContent) content
                : child instanceof IScalableContent ? (IScalableContent) child : null;
        addView(child, new LayoutParams(bounds, scalable));
    }

    /**
     * Pixels per frame unit.
     */
    public float getUnitScale() {
        // A frame of zero width gives scale 1 instead of a division by zero.
        return _frame.width() > 0 ? (float) getWidth() / _frame.width() : 1f;
    }

    private void scaledChildRect(View child, float scale, Rect out) {
        Rect bounds = ((LayoutParams) child.getLayoutParams()).bounds;
        // For example, frame left 100 and width 1000 in a 500 px wide view give scale 0.5, so a
        // child left of 300 lands at (300 - 100) * 0.5 = 100 px.
        out.set(Math.round((bounds.left - _frame.left) * scale),
                Math.round((bounds.top - _frame.top) * scale),
                Math.round((bounds.right - _frame.left) * scale),
                Math.round((bounds.bottom - _frame.top) * scale));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec sizes are taken whatever the mode, so an UNSPECIFIED spec may yield 0.
        setMeasuredDimension(width, height);

        // The spec width is used because getWidth() is not yet updated during measuring.
        float scale = _frame.width() > 0 ? (float) width / _frame.width() : 1f;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            scaledChildRect(child, scale, _childRect);
            child.measure(MeasureSpec.makeMeasureSpec(_childRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_childRect.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float scale = getUnitScale();
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                scaledChildRect(child, scale, _childRect);
                child.layout(_childRect.left, _childRect.top, _childRect.right, _childRect.bottom);
            }
        }
    }

    /**
     * Writes the part of the viewport that covers the child into the child's own coordinates.
     */
    private Rect childViewport(View child, Rect viewport) {
        if (viewport == null) {
            return null;
        }
        scaledChildRect(child, getUnitScale(), _childRect);
        _childViewport.setEmpty();
        // Without overlap the child gets an empty rect, not null, so it learns it is off screen.
        // With overlap, viewport (100,100,400,400) over a child at (200,0) becomes
        // (0,100,200,400).
        if (_childViewport.setIntersect(viewport, _childRect)) {
            _childViewport.offset(-_childRect.left, -_childRect.top);
        }
        // A fresh Rect per child, because _childViewport is reused for the next child.
        return new Rect(_childViewport);
    }

    @Override
    public void setScalingFactor(float scalingFactor, float contentToFitScale, Rect viewport, boolean animate) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            IScalableContent scalable = ((LayoutParams) child.getLayoutParams()).scalable;
            if (scalable != null) {
                scalable.setScalingFactor(scalingFactor, contentToFitScale, childViewport(child, viewport), animate);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            IScalableContent scalable = ((LayoutParams) child.getLayoutParams()).scalable;
            if (scalable != null) {
                scalable.setViewportWhenScaled(childViewport(child, viewport), animate);
            }
        }
    }
}
