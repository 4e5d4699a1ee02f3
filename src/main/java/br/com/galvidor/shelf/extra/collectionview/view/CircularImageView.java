/*
 * Clips the normal ImageView drawing to the largest circle centred in the view and, when
 * highlighting is on, strokes a ring just inside that circle's edge.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its image cut to a circle. When highlighted (for example after a failed
 * download) a ring is drawn around the circle.
 */
public class CircularImageView extends ImageView {
    private final Path _clipPath = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _highlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _highlightPaint.setStyle(Paint.Style.STROKE);
        _highlightPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        // The ring's stroke is 3 dp, which is 6 px at density 2.0.
        _highlightPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setHightlightEnabled(boolean enabled) {
        // The view is redrawn only when the flag actually changes.
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half of the smaller side: a 200x100 view gives cx 100, cy 50 and radius
        // 50.
        float radius = Math.min(cx, cy);

        // Saving and restoring the canvas limits the circular clip to the image, so the ring below
        // is drawn without it.
        int saveCount = canvas.save();
        _clipPath.reset();
        _clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (_highlightEnabled) {
            // The circle is inset by half the stroke so the ring's outer edge lies on the clip
            // circle: with radius 50 and a 6 px stroke it is drawn at 47 and spans 44 to 50.
            canvas.drawCircle(cx, cy, radius - _highlightPaint.getStrokeWidth() / 2f, _highlightPaint);
        }
    }
}
