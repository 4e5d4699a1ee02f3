/*
 * Hosts an article's content and relays gesture callbacks to its single ScrollView2D child.
 * addView, removeView and removeAllViews count the ScrollView2D children and keep a reference to
 * the first one. onDown decides, for each gesture, whether that scroll view takes part and records
 * the choice in a flag. The flag gates every later callback: onFling, canScroll, allowScroll,
 * doScroll, onUp and onCancel. The expected order is onDown, then any scroll or fling callbacks,
 * then onUp or onCancel.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener {
	private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
	private ScrollView2D _scrollView = null;
	private boolean _scrollViewReceivedOnDown = false;

	public ArticleView(Activity context) {
		super(context);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		if (child instanceof ScrollView2D) {
			// Only the first ScrollView2D added becomes the target. Adding a second one raises the
			// counter to 2 and logs a warning, but the first reference is kept.
			if (_scrollViewCounter.incrementAndGet() == 1) {
				_scrollView = (ScrollView2D) child;
			} else {
				DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
			}
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		_scrollView = null;
		_scrollViewCounter.set(0);
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);

		if (view instanceof ScrollView2D) {
			// Removing any ScrollView2D clears the target, even if another one is still attached.
			// A count left above zero, such as 2 falling to 1, only logs a warning.
			_scrollView = null;
			if (_scrollViewCounter.decrementAndGet() != 0) {
				DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
			}
		}
	}

	/*OnGestureListener implementation*/
	@Override
	public boolean onDown(MotionEvent e) {
		// The gesture is forwarded only when childViewHitTest returns false for the raw screen
		// coordinates. Otherwise the flag is reset so later callbacks ignore the scroll view.
		if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
			_scrollViewReceivedOnDown = true;
			_scrollView.onDown(e);
		} else {
			_scrollViewReceivedOnDown = false;
		}
		// always claim the gesture
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returns false when the scroll view did not take this gesture, so the fling is reported
		// as unhandled.
		return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.onFling(e1, e2, velocityX, velocityY) : false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onUp(MotionEvent ev) {
		boolean ret = false;
		if (_scrollViewReceivedOnDown) {
			// The flag is cleared before forwarding, so the next gesture needs a fresh onDown to
			// reach the scroll view again.
			_scrollViewReceivedOnDown = false;
			if(_scrollView != null){
				ret = _scrollView.onUp(ev);
			}
		}
		return ret;
	}

	@Override
	public ScrollDescriptor canScroll(Vector2D scrollDelta) {
		// A null result reports nothing scrollable here. allowScroll below instead passes the
		// delta through unchanged, so other listeners are not restricted.
		return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.canScroll(scrollDelta) : null;
	}

	@Override
	public Vector2D allowScroll(Vector2D scrollDelta) {
		return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.allowScroll(scrollDelta) : scrollDelta;
	}

	@Override
	public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
		return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.doScroll(delta, scroll, descriptor) : null;
	}

	public void onCancel(){
		if (_scrollViewReceivedOnDown && _scrollView != null) {
			_scrollView.onCancel();
		}
	}
}
