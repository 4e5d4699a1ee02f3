/*
 * A SwipeRefreshLayout driven by a custom gesture listener rather than by Android touch dispatch:
 * both onInterceptTouchEvent and onTouchEvent return false. The listener builds DOWN, MOVE and UP
 * MotionEvents from scroll deltas and passes them to processMotionEvent. That method offers each
 * event to the superclass's intercept check until it returns true. Afterwards events go to the
 * superclass's onTouchEvent, and the OnDpsRefreshListener is told the refresh UI is shown. If
 * another listener takes part of a scroll, the synthetic gesture is ended; it restarts once full
 * deltas resume. An OnDpsRefreshListener must be registered through setOnRefreshListener before
 * gestures arrive, because the callbacks call it directly.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {
	public interface OnDpsRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
		public void refreshUiShown();
		public void refreshUiHidden();
	}

	private OnDpsRefreshListener _listener;
	private boolean _scrollEnabled = true;

	public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setClickable(true);
	}

	@Override
	public boolean canChildScrollUp() {
		// Returning false means a scrollable child never blocks the pull to refresh.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//touch events are fed in through the gesture listener instead
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//touch events are fed in through the gesture listener instead
		return false;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener listener) {
		super.setOnRefreshListener(listener);
		// Only listeners implementing the extended interface are kept for the shown and hidden
		// callbacks. A plain listener still gets onRefresh from the superclass, but _listener
		// keeps its previous value.
		if(listener instanceof OnDpsRefreshListener){
			_listener = (OnDpsRefreshListener)listener;
		}
	}

	/**
	 * When false, canScroll returns null and the gesture drives no refresh.
	 */
	public void setScrollEnabled(boolean value) {
		_scrollEnabled = value;
	}

	/* OnGestureListener implementation*/
	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		private boolean inScrollVerticalState = false;
		private boolean inScrollHorizontalState = false;
		private long _downTime = 0;
		private Vector2D _latestPosition = new Vector2D(0,0);
		private boolean _isIntercepted = false;
		private Vector2D _suggestedDelta = null;
		// True means no synthetic gesture is in progress, so the first scroll or onUp knows
		// whether a DOWN or UP must be sent.
		private boolean _upSent = true;

		@Override
		public boolean onDown(MotionEvent e) {
			//no scrolling has started when a gesture begins
			inScrollVerticalState = false;
			inScrollHorizontalState = false;
			_upSent = false;
			_downTime = e.getDownTime();
			// The synthetic DOWN reuses the real gesture's down time and position with no meta
			// state. All later synthetic events share _downTime, so they form one gesture.
			processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0));
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onUp(MotionEvent ev) {
			if (!_upSent) {
				_upSent = true;
				processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0));
			}

			// Hidden is reported whenever no refresh started, even if the UI was never shown.
			if (!isRefreshing()) {
				_listener.refreshUiHidden();
			}
			_downTime = 0;
			// Resetting the position and interception makes the next gesture's synthetic events
			// start from the origin, with the intercept check run again.
			_latestPosition.set(0,0);
			_isIntercepted = false;
			return true;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D scrollDelta) {
			ScrollDescriptor sd = null;
			if (_scrollEnabled) {
				if (!inScrollHorizontalState && !inScrollVerticalState) {
					//If neither scroll state is set yet, determine the gesture
					if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
						inScrollHorizontalState = true;
					} else {
						inScrollVerticalState = true;
					}
				}

				// Horizontal gestures return null and are left to other listeners. A vertical
				// gesture consumes its whole delta.
				if (!inScrollHorizontalState) {
					//consume the whole delta and remember it to detect interception in doScroll
					sd =  new ScrollDescriptor();
					sd.delta.x = scrollDelta.x;
					sd.delta.y = scrollDelta.y;
					sd.consumed.x = scrollDelta.x;
					sd.consumed.y = scrollDelta.y;
					// A copy is stored so later changes to the descriptor do not affect the
					// comparison in doScroll.
					_suggestedDelta = new Vector2D(sd.delta);
				}
			}

			return sd;
		}

		@Override
		public Vector2D allowScroll(Vector2D scrollDelta) {
			return scrollDelta;
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
			//a delta other than the one we suggested means another listener took part of the scroll
			boolean isBeingIntercepted = !_suggestedDelta.equals(delta);

			long time = SystemClock.uptimeMillis();
			// The synthetic finger moves opposite to the scroll delta. For example, with the
			// latest position (0,0) and delta (0,-30), the MOVE is sent at (0,30), which is a
			// downward pull.
			float x = _latestPosition.x - delta.x;
			float y = _latestPosition.y - delta.y;
			if (isBeingIntercepted) {
				//end the refresh gesture
				processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_UP, x, y, 0));
				_listener.refreshUiHidden();
				_upSent = true;
				_isIntercepted = false;
			} else {
				if (_upSent) {
					//restart the refresh gesture
					_upSent = false;
					processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
				}

				processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_MOVE, x, y, 0));
			}
			// The accumulated scroll is returned unchanged.
			return scroll;
		}

		private void processMotionEvent(MotionEvent e) {
			// The rounded position is recorded before dispatch, so the next synthetic event is
			// built from it.
			_latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));

			if (_isIntercepted) {
				DpsSwipeRefreshView.super.onTouchEvent(e);
			} else {
				// Once the superclass intercepts, it keeps receiving events until onUp or an
				// interception in doScroll clears the flag.
				if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
					_isIntercepted = true;
					_listener.refreshUiShown();
				}
			}
		}
	};
}
