/*
 * Converts dimension strings such as "12dp" or "50%" into pixel counts using a display's
 * DisplayMetrics. It also offers small view helpers for redraw scheduling, screen hit testing,
 * visibility checks and viewport clipping. Parsing goes through DIMENSION_UNIT_PATTERN and
 * DimensionUnit.parse, and dimensionToPixels then dispatches to the per-unit converters. Null,
 * malformed or unknown-unit input is logged and answered with the caller's fallback.
 */
package br.com.galvidor.shelf.extra.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import br.com.galvidor.shelf.extra.collectionview.gesture.VisibilityOverrider;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General UI utilities.
 *
 */
public final class UiUtils {

    /**
     * Groups: 1 is the signed number, 3 is the unit. The decimal part is optional and appears at
     * most once, so "1.2.3" does not match.
     */
    public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*([a-zA-Z%]+)\\s*$");

    /**
     * PERC stands for percent and needs a reference size; DIP and DP are synonyms.
     */
    public static enum DimensionUnit {
        PX, DIP, DP, SP, PT, IN, MM, PERC;

        @SuppressLint("DefaultLocale")
        public static DimensionUnit parse(String unit) {

            // Case-insensitive, so "DP" and "Dp" both map to DP. Any other text, such as "em",
            // yields null rather than an exception.
            String s = unit.toLowerCase();

            /* */ if (s.equals("px")) return PX;
            else if (s.equals("dip")) return DIP;
            else if (s.equals("dp")) return DP;
            else if (s.equals("sp")) return SP;
            else if (s.equals("pt")) return PT;
            else if (s.equals("in")) return IN;
            else if (s.equals("mm")) return MM;
            else if (s.equals("%")) return PERC;

            return null;
        }
    }

    /**
     * Absolute units only: "12.5 dp" matches with value 12.5 and unit dp. A percentage logs an
     * error and returns the fallback, as does a null, unparsable or unknown-unit string.
     */
    public static int dimensionalStringToPx(String dimension, int fallback, DisplayMetrics displayMetrics) {

        if (dimension != null) {

            Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);

            if (matcher.matches()) {

                // Negative numbers match the pattern but are clamped here, so "-4px" converts to
                // 0, not -4.
                float value = Math.max(0, Float.valueOf(matcher.group(1)));
                DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());

                if (unit != null) {

                    if (unit.equals(DimensionUnit.PERC)) {
                        DpsLog.e(DpsLogCategory.PARSING,
                                "Wrong parsing method used for relative (%) dimensional string");
                    } else {
                        fallback = dimensionToPixels(displayMetrics, value, unit, 0);
                    }
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + dimension);
                }
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + dimension);
            }
        }
        return fallback;
    }

    /**
     * Same parsing, but percentages resolve against relativeValue; for example, "50%" with
     * relativeValue 300 gives 150.
     */
    public static int dimensionalStringToPx(String dimension, int fallback, int relativeValue,
            DisplayMetrics displayMetrics) {

        if (dimension != null) {

            Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);

            if (matcher.matches()) {

                float value = Math.max(0, Float.valueOf(matcher.group(1)));
                DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());

                if (unit != null) {
                    fallback = dimensionToPixels(displayMetrics, value, unit, relativeValue);
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + dimension);
                }
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + dimension);
            }
        }
        return fallback;
    }

    public static int dimensionToPixels(DisplayMetrics displayMetrics, float value, DimensionUnit units,
            int relativeValue) {

        // A null unit throws NullPointerException. Every constant has a case, so the trailing
        // return 0 exists only to satisfy the compiler.
        switch (units) {
        case PX: return Math.round(value);

        case PT:
        case DIP:
        case DP: return dpToPx(displayMetrics, value);
        case SP: return spToPx(displayMetrics, value);

        case IN: return inToPx(displayMetrics, value);
        case MM: return mmToPx(displayMetrics, value);

        // The cast truncates toward zero: 33.5% of 10 is 3.35, which returns 3.
        case PERC: return (int) ((value / 100.0) * relativeValue);
        }
        return 0;
    }

    /**
     * Uses the horizontal physical dpi rather than the density bucket. With xdpi 320 the factor is
     * 2, so 10 dp becomes 20 px.
     */
    public static int dpToPx(DisplayMetrics displayMetrics, float dpValue) {

        /*
         * DPI means how many pixels in a real line of 1 inch. Dp is based on
         * a 160 dpi screen, so the value is multiplied by how much this
         * screen's real dpi is relative to 160 dpi.
         */

        return Math.round((displayMetrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dpValue);
    }

    public static int inToPx(DisplayMetrics displayMetrics, float inValue) {

        // xdpi is pixels per inch horizontally; for example, 320 dpi and 0.5 in give 160 px.
        return Math.round(displayMetrics.xdpi * inValue);
    }

    public static int mmToPx(DisplayMetrics displayMetrics, float mmValue) {

        // There are 25.4 mm per inch, so xdpi 254 gives 10 px per mm, and 3 mm becomes 30 px.
        return Math.round((float) (displayMetrics.xdpi / 25.4) * mmValue);
    }

    public static int spToPx(DisplayMetrics displayMetrics, float spValue) {

        // scaledDensity includes the user's font scale, so the result grows with the system text
        // size; for example, 2.5 times 12 sp is 30 px.
        return Math.round(displayMetrics.scaledDensity * spValue);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view) {

        // From API 16 the invalidate is deferred to the next animation frame; older versions fall
        // back to a plain posted invalidate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * x and y must be screen coordinates, because the view's box comes from getLocationOnScreen.
     * They are truncated to ints, and Rect.contains includes the left and top edges but not the
     * right and bottom ones. For example, a 100 px wide child at screen x 0 is hit at x 99.9 but
     * not at 100.
     */
    public static boolean childViewHitTest(View child, float x, float y) {
        Rect viewRect = new Rect();
        int left, top, right, bottom;
        int[] viewPosition = new int[2];
        child.getLocationOnScreen(viewPosition);
        left = viewPosition[0];
        right = left + child.getWidth();
        top = viewPosition[1];
        bottom = top + child.getHeight();
        viewRect.set(left, top, right, bottom);
        return (viewRect.contains((int)x, (int)y));
    }

    /**
     * A view implementing VisibilityOverrider counts as visible whenever it reports acting
     * visible, even if its visibility is not VISIBLE.
     */
    public static boolean childViewVisibilityTest(View childView) {
        return (childView.getVisibility() == View.VISIBLE ||
                (childView instanceof VisibilityOverrider && ((VisibilityOverrider) childView).actingVisible()));
    }

    /**
     * childRect and parentViewport must share one coordinate space, and the result is in the
     * child's own coordinates. For example, childRect (100,50,300,250) and parentViewport
     * (0,0,200,200) intersect at (100,50,200,200), which offset by (-100,-50) gives (0,0,100,150).
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentViewport,
                                                                               Rect childViewport) {
        if (childViewport == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        } else if (parentViewport == null) {
            // No parent viewport yields an empty child viewport.
            childViewport.set(0, 0, 0, 0);
        } else {
            // setIntersect leaves childViewport unchanged when there is no overlap, so the else
            // branch must clear it explicitly.
            if (childViewport.setIntersect(parentViewport, childRect)) {
                // If both childRect and parentViewport, child and parent intersects
                // Child viewport relative to himself will be
                // the portion of the parent viewport that intersects the child
                childViewport.offset(-childRect.left, -childRect.top);
            } else {
                // If child don't intersect parent, no area for the child
                childViewport.set(0, 0, 0, 0);
            }
        }
    }
}
