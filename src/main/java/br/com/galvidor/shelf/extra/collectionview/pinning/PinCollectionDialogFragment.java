/*
 * Asks the user to confirm a change to a collection's pin state. The wording and the effect of
 * each button depend on the collection's current pin state and on its last pin operation. The
 * collection element id and the collection id travel in the fragment arguments. The element is
 * loaded through its DAO under a shared lock, and the collection through DatabaseUtils. A resume
 * flag, fixed when the dialog is built, decides the button actions. "Yes" either re-pins or unpins
 * on the background executor, and "No" unpins only when resuming.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionOperationList;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {

    @Inject
    PinManager _pinManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    CollectionEvents _collectionEvents;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    /**
     * Keeps at most one dialog tagged "PinCollectionDialog"; a null activity is ignored. The
     * arguments hold the element's int id and the collection's string id, and
     * executePendingTransactions makes the tag visible to an immediate repeat call.
     */
    public static void showDialog(Activity activity, CollectionElement ce, FilteredCollection c) {
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        if (fragmentManager != null) {
            Fragment existingFragment = fragmentManager.findFragmentByTag("PinCollectionDialog");
            if (existingFragment == null) {
                PinCollectionDialogFragment dialog = new PinCollectionDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("collectionElementId", ce.getId());
                bundle.putString("collectionId", c.getId());
                dialog.setArguments(bundle);

                dialog.show(fragmentManager, "PinCollectionDialog");
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application context must be a MainApplication. Injection fills the four @Inject
        // fields that onCreateDialog relies on.
        Context activityContext = activity.getApplicationContext();
        ObjectGraph appGraph = ((MainApplication)activityContext).getApplicationGraph();
        appGraph.inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        // -1 marks a missing id, so an element whose real id is -1 would also be rejected.
        Integer collectionElementId = bundle.getInt("collectionElementId", -1);
        if (collectionElementId == -1) {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }
        // Queries while holding CollectionElement.DATABASE_LOCK, so the read runs one at a time
        // with any other code that takes that lock. If the query throws SQLException, the
        // exception is dropped and _collectionElement stays null.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
            } catch (SQLException e) {
            }
        }

        String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }
        _collection = _databaseUtils.getFilteredCollection(collectionId);

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        String message;
        int positiveBtnCaptionResourceId, negativeBtnCaptionResourceId;
        // With resume true, "Yes" re-pins and "No" unpins. With resume false, "Yes" unpins and
        // "No" only closes the dialog.
        final Boolean resume;

        // Checks states in order: PINNED first, then PINNED_WITH_ERROR, and any other state falls
        // through to the collection's pin operation.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            resume = false;
            // The unpin_pinned_collection string is a format string that takes the collection
            // title.
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;

        } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                resume = true;
                message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;

        } else {
            PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);

            // A failed operation offers a retry. A DistributionException with NETWORK_UNAVAILABLE
            // selects the no-internet text, and any other throwable selects the content-not-found
            // text. A null operation, or one in another state, falls to the cancel-in-progress
            // branch.
            if (operation != null && OperationState.FAILED == operation.getState()) {
                Throwable throwable = operation.getThrowable();
                if (throwable instanceof DistributionException && ((DistributionException)throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    message = getResources().getString(R.string.repin_failed_collection_no_internet);
                } else {
                    message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }
                // Logs the error code only for a DistributionException and logs null otherwise.
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", message,
                        throwable,
                        throwable instanceof DistributionException ? ((DistributionException)throwable).getErrorCode() : null);
                resume = true;
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;

            } else {
                resume = false;
                message = getResources().getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }

        // The message is parsed as HTML, so markup in the string resources is rendered.
        adBuilder.setMessage(Html.fromHtml(message));
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A resume re-pins straight from the click handler. An unpin goes to the
                // background executor.
                if (resume) {
                    _pinManager.pinCollection(_collectionElement, _collection, false);
                } else {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Checks the pin state on the executor thread before unpinning, so the
                            // user-cancellation event is tracked only when a pin, silent or not,
                            // was still in progress.
                            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                                _collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
                            }
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // When a retry is offered, declining unpins the collection and discards the failed
                // pin. Otherwise the button only closes the dialog.
                if (resume) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        AlertDialog ad = adBuilder.create();
        // The dialog is shown here because an AlertDialog creates its content views only when
        // shown. Before that, the message TextView looked up below would not exist yet.
        ad.show();

        // Centre the message
        TextView messageTextView = (TextView) ad.findViewById(android.R.id.message);
        messageTextView.setGravity(Gravity.CENTER);

        return ad;
    }
}
