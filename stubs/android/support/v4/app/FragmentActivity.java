// Stand-in replacement of the support library's android.support.v4.app.FragmentActivity, written from its callers.
package android.support.v4.app;

import android.app.Activity;

/**
 * An activity whose support fragments run on the framework fragment manager. Back pops that
 * manager's back stack before it leaves the activity.
 */
public class FragmentActivity extends Activity {
    private FragmentManager _supportFragmentManager = null;

    public FragmentManager getSupportFragmentManager() {
        if (_supportFragmentManager == null) {
            // Wraps the framework manager, not a support one.
            _supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return _supportFragmentManager;
    }

    @Override
    public void onBackPressed() {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.isStateSaved() || !fragmentManager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
