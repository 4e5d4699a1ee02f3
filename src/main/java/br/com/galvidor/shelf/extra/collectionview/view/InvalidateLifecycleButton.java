/*
 * An ImageView button that, when clicked, first calls MemoryManager.onLifecycleWindowsInvalidated
 * and then each listener added through addOnClickListener, in insertion order. By default, touches
 * go through the custom gesture listener: onTouchEvent returns false, and a single tap calls
 * performClick, which reaches the click listener installed in the constructor. Disabling custom
 * gestures restores normal ImageView touch handling.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Custom button that sends out calls to {@link MemoryManager#onLifecycleWindowsInvalidated()}
 * before notifying its added click listeners.
 */
public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {
	@Inject MemoryManager _memoryManager;
	private boolean _customGesturesEnabled = true;
	private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener(){
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return performClick();
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While custom gestures are enabled, raw touches are ignored here and clicks come only
		// from onSingleTapUp.
		return _customGesturesEnabled ? false : super.onTouchEvent(event);
	}

	public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Injection happens in the constructor, so _memoryManager is set before any click can
		// occur.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// This listener owns the view's single click slot. Replacing it with setOnClickListener
		// would skip both the invalidation and the added listeners.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_memoryManager.onLifecycleWindowsInvalidated();
				for(OnClickListener clickListener : _clickListeners){
					clickListener.onClick(v);
				}
			}
		});
	}

	/**
	 * Duplicates are not filtered, so a listener added twice runs twice per click.
	 */
	public void addOnClickListener(OnClickListener clickListener){
		this._clickListeners.add(clickListener);
	}

	public void setCustomGesturesEnabled(boolean value) {
		_customGesturesEnabled = value;
	}
}
