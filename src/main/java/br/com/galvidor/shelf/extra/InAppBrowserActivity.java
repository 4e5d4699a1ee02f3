package br.com.galvidor.shelf.extra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.webview.InAppBrowserFragment;

/**
 * Empty Activity which holds onto a retaining fragment. Primarily used for external hyperlink
 * clicks where a WebView needs to be presented on a new screen. Holding onto our InAppBrowserFragment
 * helps us to preserve WebViews across orientation changes.
 */
public class InAppBrowserActivity extends DpsActivity {

    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show the empty activity view (prevents flicker)
        setContentView(R.layout.activity_in_app_browser);

        // either create a new fragment or reinflate an old one
        if (savedInstanceState == null) {
            // A first launch has no saved state, so a new retained fragment is always added here.
            addFragment();
        } else {
            // The key must match the one used in onSaveInstanceState and addFragment, or the saved
            // fragment is not found and a second browser is added.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            // A bundle without the saved fragment falls back to a fresh one rather than leaving
            // the container empty.
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining the instance keeps the fragment, and the WebView it holds, alive across the
        // configuration change instead of rebuilding it.
        _fragment.setRetainInstance(true);
        transaction.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before a fragment exists; putFragment needs a fragment attached to this
        // manager.
        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
