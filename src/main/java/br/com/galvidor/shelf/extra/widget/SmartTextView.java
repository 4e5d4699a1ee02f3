package br.com.galvidor.shelf.extra.widget;

import android.content.Context;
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
        // Flags 1 and 128 are Paint.ANTI_ALIAS_FLAG and SUBPIXEL_TEXT_FLAG, OR-ed in so existing
        // paint flags are kept.
        setPaintFlags(getPaintFlags() | 1 | 128);
    }

    // Limits the line count to what fits in the given height; hides the view if not even one line fits.
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int lineHeight = getLineHeight();
        float lineSpaceExtra = (float) getLineSpacingExtra();
        // The extra spacing is added once because the last line carries none; e.g. height 100,
        // extra 4, line height 26 gives 104/26 = 4 lines.
        float temp = ((float) size) + lineSpaceExtra;
        float rows = temp / ((float) lineHeight);
        // Exactly one row leaves the current max-lines limit unchanged.
        if (rows > 1.0f) {
            setMaxLines((int) rows);
        } else if (rows < 1.0f) {
            setVisibility(4);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Non-empty text makes the view visible again, undoing INVISIBLE set during measuring;
        // empty or null text makes it GONE.
        if(text!=null && text.length()!=0)
            setVisibility(0);
        else
            setVisibility(8);
        requestLayout();
    }
}
