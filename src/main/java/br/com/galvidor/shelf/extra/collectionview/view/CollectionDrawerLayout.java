/*
 * A DrawerLayout that cannot be opened by having the parent intercept a swipe. It still consumes
 * touch gestures that begin near the left screen edge, and every touch while the left drawer is
 * visible. Opening the drawer refreshes the drawer list's adapter when one is present. Measurement
 * always uses exact specs.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerAdapter;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerView;

public class CollectionDrawerLayout extends DrawerLayout {
	/**
	 * Pixel threshold, rounded from a dimension resource. It is read once at class load through
	 * the application context, which must therefore already exist the first time this class is
	 * used.
	 */
	public final static int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));
	private boolean _forceConsumeGesture = false;

	public CollectionDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void openDrawer(int gravity) {
		super.openDrawer(gravity);
		// The drawer list is looked up by id. If either the view or its adapter is missing, the
		// update is skipped.
		DrawerView drawerView = (DrawerView)this.findViewById(R.id.drawer_list_container);
		if(drawerView != null){
			DrawerAdapter drawerAdapter = drawerView.getDrawerAdapter();
			if(drawerAdapter != null){
				drawerAdapter.updateIfNeeded();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//an ACTION_DOWN near the left edge starts a gesture that is consumed until it is lifted or cancelled
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(event.getRawX() < SWIPE_OPEN_THRESHOLD){
				_forceConsumeGesture = true;
			}
		}
		boolean ret = false;
		if(_forceConsumeGesture || this.isDrawerVisible(Gravity.LEFT)){
			// The flag stays set through the moves of a gesture that started at the edge and is
			// cleared on ACTION_UP or ACTION_CANCEL. For example, with a threshold of 20, a down
			// at raw x 10 keeps every move consumed until the finger lifts.
			_forceConsumeGesture = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
			super.onTouchEvent(event);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		requestFocus();
		// While the drawer is hidden the layout never intercepts, so children receive the touches.
		// requestFocus runs on every intercept check.
		return !isDrawerVisible(Gravity.LEFT)
				? false//disallowed to open via swipe
				: super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//drawer layout must be measured with exact specs
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
