// Stand-in replacement of the support library's android.support.v4.app.Fragment, written from its callers.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment lives in a framework fragment, its {@link Host}: the framework fragment manager
 * adds, saves, restores and drives the host, and the host hands every lifecycle call on to here.
 * The host's arguments carry this class's name and this fragment's own arguments, so a host that
 * the framework restores recreates its support fragment.
 */
public class Fragment {
    static final String KEY_CLASS = "android.support:fragment";
    static final String KEY_ARGS = "android.support:arguments";

    Host _host = null;
    Bundle _arguments = null;

    public Fragment() {
    }

    Host host() {
        if (_host == null) {
            _host = new Host();
            _host._fragment = this;
            Bundle state = new Bundle();
            state.putString(KEY_CLASS, getClass().getName());
            state.putBundle(KEY_ARGS, _arguments);
            _host.setArguments(state);
        }
        return _host;
    }

    static Fragment of(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).fragment() : null;
    }

    /**
     * No check here: the support library's setArguments throws IllegalStateException once the
     * fragment is added and its state saved, while this stub just replaces the bundle and writes
     * it into the host's arguments.
     */
    public void setArguments(Bundle args) {
        _arguments = args;
        if (_host != null) {
            _host.getArguments().putBundle(KEY_ARGS, args);
        }
    }

    public final Bundle getArguments() {
        return _arguments;
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host().getActivity();
    }

    public final boolean isResumed() {
        return host().isResumed();
    }

    public final FragmentManager getChildFragmentManager() {
        return new FragmentManager(host().getChildFragmentManager());
    }

    public final Fragment getParentFragment() {
        return of(host().getParentFragment());
    }

    public void setRetainInstance(boolean retain) {
        host().setRetainInstance(retain);
    }

    /**
     * The cast takes only framework transitions; the support library's setter takes an Object so
     * that a support-library transition also works, which throws ClassCastException here.
     */
    public void setExitTransition(Object transition) {
        host().setExitTransition((Transition) transition);
    }

    public void setReenterTransition(Object transition) {
        host().setReenterTransition((Transition) transition);
    }

    public void setSharedElementEnterTransition(Object transition) {
        host().setSharedElementEnterTransition((Transition) transition);
    }

    public void setSharedElementReturnTransition(Object transition) {
        host().setSharedElementReturnTransition((Transition) transition);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // Lifecycle, called by the host

    public void onAttach(Activity activity) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    /**
     * The framework fragment that carries a support fragment.
     */
    public static final class Host extends android.app.Fragment {
        Fragment _fragment = null;

        public Host() {
        }

        Fragment fragment() {
            if (_fragment == null) {
                // Restored by the framework: recreate the support fragment named in the arguments
                Bundle state = getArguments();
                try {
                    _fragment = (Fragment) Class.forName(state.getString(KEY_CLASS)).newInstance();
                } catch (Exception e) {
                    // The support library reports this failure as Fragment.InstantiationException;
                    // this stub throws IllegalStateException.
                    throw new IllegalStateException("Unable to instantiate fragment " + state.getString(KEY_CLASS), e);
                }
                _fragment._host = this;
                _fragment._arguments = state.getBundle(KEY_ARGS);
            }
            return _fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            fragment().onAttach(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return _fragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            _fragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            _fragment.onResume();
        }

        @Override
        public void onStop() {
            super.onStop();
            _fragment.onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            _fragment.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            _fragment.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            _fragment.onDetach();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            _fragment.onLowMemory();
        }
    }
}
