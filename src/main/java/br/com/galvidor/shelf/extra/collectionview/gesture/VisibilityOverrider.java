package br.com.galvidor.shelf.extra.collectionview.gesture;

/**
 * Implemented by extended components
 * that may alter the visibility.
 * This will be executed prior to all children layout methods,
 * but after the callee has made itself gone or as visible,
 * to allow components that are dependent on the visibility change
 * to respond.
 * Basically it lets components that are not actually visible say that
 * they are visible to allow certain runtime aspects to work, such
 * as the size of widgets in the childs getMeasureSpec.
 *
 * It is also used by some elements to temporarily make them selves
 * visible when another item calls onInterceptTouchEvent.
 * And many many more cases, remember that some widgets
 * may not take their width into account when they do not load
 * content, such as a reader content that is independent of
 * the collection root view.
 */
public interface VisibilityOverrider {
    /**
     * True asks that the component be treated as visible for layout and touch handling even when
     * it is not actually shown.
     */
    public boolean actingVisible ();
}
