package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;

/**
 * Abstract {@link RecyclerView} that implements {@link HasOnGestureListener} and scrolls
 * vertically through its own {@link OnGestureListener}.
 */
public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {
	/**
	 * While true, the platform touch handling is bypassed and scrolling is driven only by the
	 * gesture listener.
	 */
	private boolean _customGesturesEnabled = true;

	public DpsRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * @return true if the container can scroll vertically, false otherwise
	 */
	protected boolean canScrollVertically(){
		// A range equal to the extent means all content is already on screen.
		return computeVerticalScrollRange() != computeVerticalScrollExtent();
	}

	/**
	 * Hook called after a vertical scroll ends; it does nothing here.
	 */
	protected void trackScroll(){
	}

	public void setCustomGesturesEnabled(boolean value) {
		_customGesturesEnabled = value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return _customGesturesEnabled ? false : super.onTouchEvent(event);
	}

	private boolean inScrollVerticalState = false;
	private boolean inScrollHorizontalState = false;
	private int verticalHandoffDistance = 0;
	private boolean hasHandedOffScroll = false;
	private boolean handoffUp = false;

	/*OnGestureListener implementation */
	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

		//no scrolling has started when a gesture begins
		@Override
		public boolean onDown(MotionEvent e) {
			inScrollVerticalState = false;
			inScrollHorizontalState = false;
			hasHandedOffScroll = false;
			verticalHandoffDistance = 0;
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Positive velocityY is passed to fling as a negative value.
			return canScrollVertically() && !inScrollHorizontalState
					? fling(0, (int) -velocityY)
					: false;
		}

		/**
		 * Tracks the scroll once the finger has been lifted after a vertical scroll.
		 */
		@Override
		public boolean onUp(MotionEvent ev) {
			if(inScrollVerticalState){
				trackScroll();
			}

			return true;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D scrollDelta) {
			//Make sure if we've identified this as scrolling in one direction, we continue to report it that way
			if (!inScrollHorizontalState && !inScrollVerticalState) {
				// A tie goes to vertical, so a purely vertical or zero first delta locks the
				// vertical state.
				if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
					inScrollHorizontalState = true;
				} else {
					inScrollVerticalState = true;
				}
			}

			ScrollDescriptor sd = null;
			if(hasHandedOffScroll){
				//scroll has been handed off, nothing to consume
			}else{
				sd = new ScrollDescriptor();

				if (!hasHandedOffScroll) {
					if (inScrollHorizontalState) {
						sd.delta.y = scrollDelta.y;
					} else {
						int currentPosition = computeVerticalScrollOffset();
						int maxPosition = Math.max(computeVerticalScrollRange() - computeVerticalScrollExtent(), 0);

						sd.delta.x = scrollDelta.x;
						//and try to do as much of it as we can
						if (scrollDelta.y > 0) {
							//if we're close to the bottom, we may not be able to scroll as much as asked to
							sd.delta.y = Math.min(scrollDelta.y, maxPosition - currentPosition);
						} else {
							// The offset is the farthest we can move toward the top, e.g. offset
							// 30 limits a -50 delta to -30.
							sd.delta.y = Math.max(scrollDelta.y, (currentPosition * -1));
						}
					}

                    //when we can't take the whole vertical delta, the rest is handed off
					if (sd.delta.y != scrollDelta.y) {
						// The rest of the delta goes elsewhere; handoffUp records which direction
						// it went.
						hasHandedOffScroll = true;
						if(scrollDelta.y > 0){
							handoffUp = false;
						}else{
							handoffUp = true;
						}
					}

					// consumed and delta point at the same object.
					sd.consumed = sd.delta;
				}

				//report null if nothing is consumed
				if (sd.consumed.equals(0, 0)) {
					sd = null;
				}
			}

			return sd;
		}

		@Override
		public Vector2D allowScroll(Vector2D scrollDelta) {
			Vector2D response = scrollDelta;
			if(hasHandedOffScroll){
				// The distance counts the travel since the handoff; once it crosses zero in the
				// opposite direction, this view takes the scroll back.
				verticalHandoffDistance += scrollDelta.y;
				//handed off condition goes away if we've returned completely
				if((handoffUp && verticalHandoffDistance > 0) || (!handoffUp && verticalHandoffDistance < 0)){
					hasHandedOffScroll = false;
					int offset = verticalHandoffDistance;
					verticalHandoffDistance = 0;
					//only the part past the handoff position is allowed
					response = new Vector2D(scrollDelta.x, scrollDelta.y - offset);
				}
			}
			return response;
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
			if (inScrollVerticalState) {
				// A horizontally locked gesture never scrolls the list.
				scrollBy(0, delta.y);
			}
			return delta;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}
}
