// Stand-in replacement of the support library's android.support.v7.app.ActionBarDrawerToggle, written from its callers.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

/**
 * Shows a drawer indicator (bars that turn into an arrow as the drawer opens) as the home button
 * of the action bar, or as the navigation button of the given toolbar, and opens or closes the
 * start drawer when it is pressed.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity _activity;
    private final DrawerLayout _drawerLayout;
    private final Toolbar _toolbar;
    private final int _openDrawerContentDescRes;
    private final int _closeDrawerContentDescRes;
    private final DrawerArrow _slider;
    private boolean _drawerIndicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this(activity, drawerLayout, null, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        _activity = activity;
        _drawerLayout = drawerLayout;
        _toolbar = toolbar;
        _openDrawerContentDescRes = openDrawerContentDescRes;
        _closeDrawerContentDescRes = closeDrawerContentDescRes;
        _slider = new DrawerArrow(activity.getResources().getDisplayMetrics().density);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the indicator is disabled, a press does nothing in this stub. The
                    // library passes it to the listener set with
                    // setToolbarNavigationClickListener.
                    if (_drawerIndicatorEnabled) {
                        toggle();
                    }
                }
            });
        }
    }

    /**
     * Matches the indicator to whether the drawer is open.
     */
    public void syncState() {
        boolean open = _drawerLayout.isDrawerOpen(Gravity.START);
        _slider.setProgress(open ? 1f : 0f);
        if (_drawerIndicatorEnabled) {
            setIndicator(_slider, open ? _closeDrawerContentDescRes : _openDrawerContentDescRes);
        }
    }

    /**
     * Shows the drawer indicator, or the theme's up arrow when disabled.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable != _drawerIndicatorEnabled) {
            if (enable) {
                setIndicator(_slider, _drawerLayout.isDrawerOpen(Gravity.START) ? _closeDrawerContentDescRes : _openDrawerContentDescRes);
            } else {
                TypedArray a = _activity.obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator });
                Drawable upIndicator = a.getDrawable(0);
                a.recycle();
                setIndicator(upIndicator, 0);
            }
            _drawerIndicatorEnabled = enable;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Toggles the drawer on the home item while the indicator is enabled.
     *
     * @return true if the item was handled
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && _drawerIndicatorEnabled) {
            toggle();
            return true;
        }
        return false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        _slider.setProgress(Math.min(1f, Math.max(0, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        _slider.setProgress(1f);
        if (_drawerIndicatorEnabled) {
            setDescription(_closeDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        _slider.setProgress(0f);
        if (_drawerIndicatorEnabled) {
            setDescription(_openDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * This stub ignores drawer lock modes. The library does not close a start drawer that is
     * locked open, nor open one that is locked closed.
     */
    private void toggle() {
        if (_drawerLayout.isDrawerVisible(Gravity.START)) {
            _drawerLayout.closeDrawer(Gravity.START);
        } else {
            _drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void setIndicator(Drawable indicator, int contentDescRes) {
        if (_toolbar != null) {
            _toolbar.setNavigationIcon(indicator);
        } else {
            ActionBar actionBar = _activity.getActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(indicator);
            }
        }
        setDescription(contentDescRes);
    }

    private void setDescription(int contentDescRes) {
        if (_toolbar != null) {
            _toolbar.setNavigationContentDescription(contentDescRes);
        } else {
            ActionBar actionBar = _activity.getActionBar();
            if (actionBar != null) {
                actionBar.setHomeActionContentDescription(contentDescRes);
            }
        }
    }

    /**
     * Three bars at progress 0 that turn into a left-pointing arrow at progress 1.
     */
    static class DrawerArrow extends Drawable {
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int _size;
        private final float _halfBar;
        private final float _gap;
        private float _progress = 0f;

        DrawerArrow(float density) {
            _size = (int) (24 * density);
            _halfBar = 9 * density;
            _gap = 5 * density;
            // The bars are always white in this stub. The library takes their colour from the
            // theme's drawer arrow style.
            _paint.setColor(Color.WHITE);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(2 * density);
        }

        void setProgress(float progress) {
            if (_progress != progress) {
                _progress = progress;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float p = _progress;
            float h = _halfBar;
            canvas.save();
            canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
            // Drawn pointing right, then turned half a circle with the progress
            canvas.rotate(180 * p);
            canvas.drawLine(-h, 0, h, 0, _paint);
            canvas.drawLine(lerp(-h, h * 0.2f, p), lerp(-_gap, -h * 0.8f, p), h, lerp(-_gap, 0, p), _paint);
            canvas.drawLine(lerp(-h, h * 0.2f, p), lerp(_gap, h * 0.8f, p), h, lerp(_gap, 0, p), _paint);
            canvas.restore();
        }

        private static float lerp(float from, float to, float p) {
            return from + (to - from) * p;
        }

        @Override
        public int getIntrinsicWidth() {
            return _size;
        }

        @Override
        public int getIntrinsicHeight() {
            return _size;
        }

        @Override
        public void setAlpha(int alpha) {
            _paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            _paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
