/*
 * Shows a full-screen translucent paywall dialog for one collection. The collection id travels in
 * the fragment arguments, and the collection is loaded from the database when the dialog is built.
 * onAttach injects the dependencies from the application graph, and onCreateDialog uses them.
 * While the view exists, the dialog listens to authentication and entitlement signals. It closes
 * itself when the user signs in or gains an entitlement to one of the collection's products.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import dagger.ObjectGraph;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    EntitlementService _entitlementService;

    private Collection _collection = null;
    private PaywallView _paywallView = null;

    /**
     * Keeps at most one paywall per fragment manager: if a fragment tagged "PaywallDialog" already
     * exists, the call does nothing, and a null activity is ignored. Only the collection id is
     * stored in the arguments, so the fragment can be rebuilt from its Bundle when it is
     * recreated.
     */
    public static void showDialog(Activity activity, Collection collection) {
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        if (fragmentManager != null) {
            Fragment existingFragment = fragmentManager.findFragmentByTag("PaywallDialog");
            if (existingFragment == null) {
                PaywallDialogFragment dialog = new PaywallDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("collectionId", collection.getId());
                dialog.setArguments(bundle);

                dialog.show(fragmentManager, "PaywallDialog");
                // Runs the show transaction now rather than later, so a second showDialog right
                // after this one already finds the tag and does not add a duplicate.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Does nothing when no fragment carries the tag. The cast assumes that only a DialogFragment
     * is ever added under "PaywallDialog".
     */
    public static void dismissDialog(Activity activity) {
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
        if (fragmentManager != null) {
            DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("PaywallDialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Context activityContext = activity.getApplicationContext();
        // The application context must be a MainApplication. Injection fills all four @Inject
        // fields, which onCreateDialog needs, and the fragment lifecycle runs onAttach before it.
        ObjectGraph appGraph = ((MainApplication)activityContext).getApplicationGraph();
        appGraph.inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        String paywalledCollectionId = bundle.getString("collectionId");
        if (paywalledCollectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }
        // Kept in a field because the entitlement handler reads the collection's product ids
        // later.
        _collection = _databaseUtils.getCollection(paywalledCollectionId);

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);
        // Each handler registered here is removed in onDestroyView, so the signals hold no handler
        // for a dialog that has gone away.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        // Sets the view's initial sign-in state, because the handlers only react to later changes.
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    /*
     * Signal handlers
     */

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        // Only a change to "isSignedIn" that leaves the user signed in closes the paywall. Signing
        // out and other property changes leave it open. dismissAllowingStateLoss lets the
        // dismissal go through even after the activity has saved its state.
        @Override
        public void onDispatch(final List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    /**
     * Closes the paywall when the changed entitlements share at least one product id with the
     * collection. For example, data ["a","b"] and product ids ["b","c"] overlap on "b", so the
     * dialog is dismissed. With no loaded collection, nothing happens.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(final List<String> data) {
            if (_collection != null) {
                if (!Collections.disjoint(data, _collection.getProductIds())) {
                    dismissAllowingStateLoss();
                }
            }
        }
    };
}
