// Stand-in replacement of the support library's android.support.v4.app.FragmentManager, written from its callers.
package android.support.v4.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a framework fragment manager; support fragments travel through it inside their hosts.
 * Two wrappers of the same framework manager are equal.
 */
public class FragmentManager {
    final android.app.FragmentManager _manager;

    FragmentManager(android.app.FragmentManager manager) {
        _manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(_manager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(_manager.findFragmentByTag(tag(tag)));
    }

    /**
     * The tag a host carries in the framework manager: support tags are kept apart from framework
     * tags, as the two managers are apart on a device (Glide uses the same tag in both).
     */
    static String tag(String tag) {
        return tag == null ? null : "android.support:" + tag;
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment fragment : _manager.getFragments()) {
            Fragment supportFragment = Fragment.of(fragment);
            if (supportFragment != null) {
                fragments.add(supportFragment);
            }
        }
        return fragments;
    }

    public int getBackStackEntryCount() {
        // Counts framework transactions too, which a support library manager would not hold.
        return _manager.getBackStackEntryCount();
    }

    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        _manager.putFragment(bundle, key, fragment.host());
    }

    public Fragment getFragment(Bundle bundle, String key) {
        return Fragment.of(_manager.getFragment(bundle, key));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FragmentManager && ((FragmentManager) o)._manager == _manager;
    }

    @Override
    public int hashCode() {
        return _manager.hashCode();
    }
}
