// Stand-in replacement of the support library's android.support.v4.app.FragmentTransaction, written from its callers.
package android.support.v4.app;

import android.view.View;

/**
 * Wraps a framework fragment transaction, adding and removing the hosts of support fragments.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction _transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        _transaction = transaction;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        // Unlike the support library, which keeps the fragment under its bare tag in its own
        // manager, this puts the host into the activity's framework manager under a prefixed tag.
        _transaction.add(fragment.host(), FragmentManager.tag(tag));
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        _transaction.add(containerViewId, fragment.host());
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        _transaction.add(containerViewId, fragment.host(), FragmentManager.tag(tag));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        _transaction.replace(containerViewId, fragment.host(), FragmentManager.tag(tag));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        _transaction.remove(fragment.host());
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        _transaction.addToBackStack(name);
        return this;
    }

    public FragmentTransaction addSharedElement(View sharedElement, String name) {
        _transaction.addSharedElement(sharedElement, name);
        return this;
    }

    public int commit() {
        return _transaction.commit();
    }

    public int commitAllowingStateLoss() {
        return _transaction.commitAllowingStateLoss();
    }
}
