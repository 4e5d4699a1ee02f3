/*
 * A clickable row that starts a purchase of one offer for a content element. A click can come from
 * the view's own listener or from a single tap routed through the custom gesture listener. It
 * checks that init has supplied an offer and an element and that the current activity is a
 * DpsActivity, then hands the purchase call to the background executor. init must be called before
 * any click, because the executor stays null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.Offer;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

/**
 * Thread-safety: Must be called from the UI thread.
 */
public class OfferItemView extends LinearLayout implements HasOnGestureListener {

	public OfferItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = MainApplication.getCurrentActivity();
				if (_offer != null && _element != null && activity instanceof DpsActivity) {
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							// Runs on the executor's thread and passes in the activity that was
							// captured when the click happened.
							_element.purchase(_offer.id, (DpsActivity)activity);
						}
					});
				}
				else {
					DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
				}
			}
		});
	}

	private Offer _offer = null;
	private ContentElement<?> _element = null;
	private boolean _customGesturesEnabled = true;
	private BackgroundExecutor _executor = null;

	public void init(ContentElement<?> element, Offer offer, boolean gesturesEnabled, BackgroundExecutor executor) {
		_element = element;
		_offer = offer;
		_customGesturesEnabled = gesturesEnabled;
		_executor = executor;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// With custom gestures on, raw touches are refused by returning false, leaving clicks to
		// the gesture listener's onSingleTapUp; otherwise the normal LinearLayout handling,
		// including click detection, applies.
		return _customGesturesEnabled ? false : super.onTouchEvent(motionEvent);
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Routes a tap through performClick, so it takes the same checked purchase path as a
			// normal click.
			return performClick();
		}
	};
}
