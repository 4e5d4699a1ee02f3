package br.com.galvidor.shelf.extra.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class SmartTextView extends TextView {
    public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // OR-ed in so existing paint flags are kept.
        setPaintFlags(getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }

    // Limits the line count to what fits in the given height; hides the view if not even one line fits.
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int lineHeight = getLineHeight();
        float lineSpaceExtra = getLineSpacingExtra();
        // The extra spacing is added once because the last line carries none; e.g. height 100,
        // extra 4, line height 26 gives 104/26 = 4 lines.
        float rows = (size + lineSpaceExtra) / lineHeight;
        // Exactly one row leaves the current max-lines limit unchanged.
        if (rows > 1.0f) {
            setMaxLines((int) rows);
        } else if (rows < 1.0f) {
            setVisibility(INVISIBLE);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Non-empty text makes the view visible again, undoing INVISIBLE set during measuring;
        // empty or null text makes it GONE.
        if(text!=null && text.length()!=0)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
        requestLayout();
    }
}
