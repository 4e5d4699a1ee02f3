package br.com.galvidor.shelf.extra.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The listener that is used to notify when gestures occur.
 * If you want to listen for all the different gestures then implement
 * this interface. If you only want to listen for a subset it might
 * be easier to extend {@link SimpleOnGestureListener}.
 *
 * An application will receive events in the following order:
 * <ul>
 * <li>One {@link OnGestureListener#onDown(MotionEvent)}</li>
 * <li>Zero or more {@link OnGestureListener#doScroll(Vector2D, Vector2D, ScrollDescriptor)}s</li>
 * <li>One {@link OnGestureListener#onUp(MotionEvent)}</li>
 * </ul>
 *
 * Or:
 *
 * <ul>
 * <li>One {@link OnGestureListener#onDown(MotionEvent)}</li>
 * <li>Zero or more {@link OnGestureListener#doScroll(Vector2D, Vector2D, ScrollDescriptor)}s</li>
 * <li>One {@link OnGestureListener#onFling(MotionEvent, MotionEvent, float, float)}</li>
 * </ul>
 *
 * Or:
 *
 * <ul>
 * <li>One {@link OnGestureListener#onDown(MotionEvent)}</li>
 * <li>One {@link OnGestureListener#onShowPress(MotionEvent)}</li>
 * <li>One {@link OnGestureListener#onUp(MotionEvent)}</li>
 * </ul>
 */
public interface OnGestureListener {
    /**
     * Describes the consumed and the delta of a scrolling.
     * This is used primarily to allow different controllers
     * (almost always parents) to cap the scrolling - to ensure
     * that the view, the child, is not scrolled to far beyond
     * it's bounds.
     *
     * The consumed value is how much the original delta was
     * used up by this view by calling the scrollBy method on
     * the view itself. If you called scrollBy twice with a
     * dx and dy equal to that of delta, and didn't alter the
     * delta itself, the consumed must be the same values as
     * delta. Controllers above the current view, prior to
     * scrolling, should subtract the consumed from the current
     * deltas to get the entire new delta.
     */
    public class ScrollDescriptor {
        /**
         * New delta, if any, that is to be applied to the
         * overall delta for visibility tests.
         */
        public Vector2D delta = new Vector2D (0, 0);

        /**
         * The consumed dx and dy that was applied.
         */
        public Vector2D consumed = new Vector2D (0, 0);
    }

    /**
     * Simple, because there is none in android's api levels supported,
     * 2D integer vector wrapper.
     */
    public class Vector2D extends Point {
        /**
         * Integer components only; fractional scroll distances must be rounded before building
         * one.
         */
        public Vector2D(int x, int y) {
            super (x, y);
        }

        /**
         * Copy constructor, so a caller can change the copy without touching a delta that other
         * listeners still hold.
         */
        public Vector2D(Vector2D o) {
            super (o.x, o.y);
        }

        /**
         * Point's own CREATOR would build a Point, so this one makes sure unparcelling gives back
         * a Vector2D.
         */
        public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {

            @Override
            public Vector2D createFromParcel(Parcel source) {
                // Starts at (0, 0) and then takes x and y from the parcel in the order Point
                // writes them.
                Vector2D v = new Vector2D (0, 0);
                v.readFromParcel(source);
                return v;
            }

            @Override
            public Vector2D[] newArray(int size) {
                return new Vector2D[size];
            }
        };
    }

    /**
     * Can the view be translated, or scrolled.
     * For example, where a right to left scrolling view can
     * be translated as many pixels to the right as actually
     * scrolled to the left, and vice versa. So by scrolling
     * to the right for 10 pixels, thereby translating the
     * child view by +10 pixels will also translate the texts
     * to the left by -+10 pixels, resulting in the display
     * not scrolling at all. You can use this to notify such
     * a function - simply by returning some translation and
     * or scaling.
     *
     * @param delta     Scrolling delta desired by some other
     *                  listeners.
     * @return          A ScrollDescriptor that uses the given
     *                  delta as a reference, or null.
     */
    public ScrollDescriptor canScroll(Vector2D delta);

    /**
     * Notifies the view that a scrolling may take place. This has no
     * effect on the whether the scrolling, with a specific delta,
     * goes ahead, but only allows some setup to be done to prepare
     * for scrolling.
     *
     * Note that this method can be executed multiple times without
     * the scrolling with a delta actually being executed.
     *
     * @param delta The delta that is going to be scrolled.
     * @return      The delta that is allowed to be scrolled.
     */
    public Vector2D allowScroll(Vector2D delta);

    /**
     * Together with the {@link #canScroll} this method trigger
     * the view to scroll. By separating the execution of such
     * a scrolling from the actual scrolling, it allows the
     * view to alter the delta by the time/distance overlap.
     * So, a view that scrolls a child and can not take that
     * child 10 pixel down could first try to capture those
     * 10 pixels and place that child 10 pixels down while
     * altering the delta for the real view to be scrolled
     * 10 pixels up.
     *
     * Allowing this to be changed allows the view to adhere
     * to ones parents altering of it's delta, and thereby
     * allow for over scrolling within the confines of parent
     * scroll views.
     *
     * @param e1        Desired scrolling delta.
     *
     * @param e2        Current scroll.
     *
     * @param current   Scroll descriptor for the child, or null.
     */
    public Vector2D doScroll(Vector2D e1, Vector2D e2, ScrollDescriptor current);

    /**
     * Notified when the user has performed a down {@link MotionEvent}
     * and not performed a move or up yet.
     *
     * @param e The down motion event.
     */
    void onShowPress(MotionEvent e);

    /**
     * Notified when a long press occurs with the initial on down {@link MotionEvent}
     * that trigged it.
     *
     * @param e The initial on down motion event that started the longpress.
     */
    void onLongPress(MotionEvent e);

    /**
     * Notified of a fling event when it occurs with the initial on down
     * {@link MotionEvent} and the matching up {@link MotionEvent}.
     * The calculated velocity is supplied along the x and y axis in
     * pixels per second.
     *
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *              along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *              along the y axis.
     * @return true if the event is consumed, false if the event should
     *         be propagated for other views
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * Notified when a tap occurs with the up {@link MotionEvent}
     * that triggered it.
     *
     * @param e The up motion event that completed the first tap
     * @return true if the event is consumed, false if the event should
     *         be propagated for other views
     */
    boolean onSingleTapUp(MotionEvent e);

    /**
     * Notified when a tap occurs with the down {@link MotionEvent}
     * that triggered it.
     *
     * @param e The down motion event.
     * @return true if the event is consumed, false if the event should
     *         be propagated for other views
     */
    boolean onDown(MotionEvent e);

    /**
     * Notified when the touch event cancels, such that an onUp cannot
     * be expected, such as after a scroll event has completed.
     */
    void onCancel();

    /**
     * Called when an up {@link MotionEvent} occurs.
     *
     * @param e1 the up {@link MotionEvent}
     * @return true if the event is consumed, false if the event should
     *         be propagated for other views
     */
    public boolean onUp(MotionEvent e1);

    /**
     * A convenience class to extend when you only want
     * to listen for a subset of all the gestures.
     * This implements all methods in the {@link OnGestureListener}
     * but does nothing.
     */
    public class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
        /**
         * Every callback returns false so events go on to other views unless a subclass overrides
         * it.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * Null means this listener has no ScrollDescriptor to add for the delta.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            return null;
        }

        @Override
        public Vector2D doScroll(Vector2D e1, Vector2D e2, ScrollDescriptor current) {
            // Returns null instead of a vector, so callers must handle a null result.
            return null;
        }

        @Override
        public void onCancel() {
        }

        /**
         * Passes the delta through unchanged so it never limits scrolling; it gives back the same
         * instance, not a copy.
         */
        @Override
        public Vector2D allowScroll(Vector2D delta) {
            return delta;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            return false;
        }
    }
}
