package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress indicator. It spins while no progress is known and turns determinate with the
 * first progress above zero, from then on drawing an arc of the progress (0 to 1) that moves
 * towards each new value.
 */
public class ProgressWheel extends View {

    /**
     * Told about progress changes and about the switch to determinate drawing.
     */
    public interface ProgressCallback {
        void onProgressUpdate(float percentage);

        void onStartedDrawingDeterminateProgress();
    }

    /** Degrees per millisecond of the indeterminate spin and of the determinate catch-up. */
    private static final float SPIN_SPEED = 0.36f;
    private static final float INDETERMINATE_SWEEP = 90f;

    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private ProgressCallback _callback = null;
    private boolean _isDeterminate = false;
    private boolean _startedDrawingDeterminate = false;
    private float _targetProgress = 0f;
    private float _drawnProgress = 0f;
    private long _lastFrameTime = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(4 * density);
        _rimPaint.setColor(Color.argb(0x40, 0, 0, 0));
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(4 * density);
        _barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    public boolean isDeterminate() {
        return _isDeterminate;
    }

    /**
     * Moves the arc towards the progress over the next frames.
     */
    public void setProgress(float progress) {
        applyProgress(progress, false);
    }

    /**
     * Shows the progress at once, without moving towards it.
     */
    public void setImmediateProgress(float progress) {
        applyProgress(progress, true);
    }

    private void applyProgress(float progress, boolean immediate) {
        // Out-of-range values are pinned: 1.5 draws a full circle, and -0.2 counts as no progress.
        progress = Math.max(0f, Math.min(1f, progress));
        // This switch is one way. Once determinate, the wheel never spins again, even if progress
        // falls back to 0.
        if (!_isDeterminate && progress > 0f) {
            _isDeterminate = true;
        }
        _targetProgress = progress;
        // Only forward moves are animated, because onDraw's step only adds. A lower value jumps
        // back at once.
        if (immediate || progress < _drawnProgress) {
            _drawnProgress = progress;
        }
        if (_callback != null) {
            _callback.onProgressUpdate(progress);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inset is half the stroke width, so the stroke is not clipped at the view's edges.
        float inset = _barPaint.getStrokeWidth() / 2f;
        _bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);

        long now = SystemClock.uptimeMillis();
        // The first frame after an idle spell counts zero elapsed time, so a long gap cannot make
        // the arc jump.
        long elapsed = _lastFrameTime == 0 ? 0 : now - _lastFrameTime;
        _lastFrameTime = now;

        boolean needsNextFrame;
        if (_isDeterminate) {
            // The callback fires once, on the first determinate frame actually drawn, not when the
            // progress is set.
            if (!_startedDrawingDeterminate) {
                _startedDrawingDeterminate = true;
                if (_callback != null) {
                    _callback.onStartedDrawingDeterminateProgress();
                }
            }
            // Moves the drawn arc towards the target at the spin speed.
            float step = elapsed * SPIN_SPEED / 360f;
            _drawnProgress = Math.min(_targetProgress, _drawnProgress + step);
            // A start angle of -90 makes the arc begin at the top of the circle.
            canvas.drawArc(_bounds, -90, _drawnProgress * 360f, false, _barPaint);
            needsNextFrame = _drawnProgress < _targetProgress;
        } else {
            // The angle comes from uptime alone, so the spin keeps no state and turns once every
            // 1000 ms.
            float start = (now * SPIN_SPEED) % 360f;
            canvas.drawArc(_bounds, start, INDETERMINATE_SWEEP, false, _barPaint);
            needsNextFrame = true;
        }

        // Frames stop once caught up or hidden. Resetting the frame time makes the next frame
        // start from zero elapsed time.
        if (needsNextFrame && isShown()) {
            postInvalidateOnAnimation();
        } else {
            _lastFrameTime = 0;
        }
    }
}
