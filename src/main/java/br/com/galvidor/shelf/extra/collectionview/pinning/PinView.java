/*
 * Keeps a pin icon in step with one FilteredCollection. postConstruct must run first: it creates
 * the icon, subscribes to the pin manager's operation-added signal and installs the click handler.
 * setCollection moves the collection's changed-signal subscription from the old collection to the
 * new one, and onDestroy drops both subscriptions. Both signal handlers reach updateIcon through
 * runOnUiThread, so the icon is changed on the UI thread whichever thread the signal fires on, and
 * updateIcon reads the current pin state each time.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Pin button for one collection. Its icon follows the collection's pin state. A tap on an unpinned
 * collection starts pinning it; a tap on a pinned, failed or pinning collection opens the pin
 * dialog, which offers to unpin, retry or cancel.
 */
public class PinView extends FrameLayout {

    private PinManager _pinManager;
    private ThreadUtils _threadUtils;
    private CollectionEvents _collectionEvents;

    private ImageView _iconView;
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    /**
     * A single instance is posted by both handlers and by no one else.
     */
    private final Runnable _updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            updateIcon();
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            // Only a change to pinState refreshes the icon, and the return makes one batch cause
            // at most one refresh even when several changes match.
            for (PropertyChange<Collection> change : changes) {
                if ("pinState".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateIconRunnable);
                    return;
                }
            }
        }
    };

    private final Signal.Handler<FilteredCollection> _operationAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(FilteredCollection collection) {
            // An identity check: operations added for any other collection are ignored.
            if (collection == _collection) {
                _threadUtils.runOnUiThread(_updateIconRunnable);
            }
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;

        _iconView = new ImageView(getContext());
        // Gives the icon 12 dp of space on each side, which is 36 px at density 3.0.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        _iconView.setPadding(padding, padding, padding, padding);
        addView(_iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The manager's signal holds this handler until onDestroy removes it.
        _pinManager.getOperationAddedSignal().add(_operationAddedHandler);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinClicked();
            }
        });
        updateIcon();
    }

    /**
     * Binds the button to a collection, or to none when the collection is null.
     */
    public void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        // Binding the same collection again does not add the handler a second time, but the
        // element is still replaced and the icon redrawn.
        if (_collection != collection) {
            if (_collection != null) {
                _collection.getChangedSignal().remove(_collectionChangedHandler);
            }
            _collection = collection;
            if (_collection != null) {
                _collection.getChangedSignal().add(_collectionChangedHandler);
            }
        }
        _collectionElement = collectionElement;
        updateIcon();
    }

    /**
     * Unbinds the button from its collection and from the pin manager.
     */
    public void onDestroy() {
        // Passing nulls removes the collection handler through the same path used for re-binding.
        setCollection(null, null);
        _pinManager.getOperationAddedSignal().remove(_operationAddedHandler);
    }

    private void onPinClicked() {
        if (_collection == null || _collectionElement == null) {
            return;
        }
        // Only the NONE state starts pinning directly; every other state opens the dialog instead.
        if (_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
            DpsLog.d(DpsLogCategory.PINNING, "Pin button starts pinning %s", _collection.getId());
            _collectionEvents.trackDownloadStart(_collection);
            _pinManager.pinCollection(_collectionElement, _collection, false);
        } else {
            Activity activity = getContext() instanceof Activity ? (Activity) getContext() : MainApplication.getCurrentActivity();
            PinCollectionDialogFragment.showDialog(activity, _collectionElement, _collection);
        }
        // Redraws right away; later state changes arrive through the two handlers.
        updateIcon();
    }

    private void updateIcon() {
        if (_iconView == null) {
            return;
        }
        int icon;
        // The checks run in order and the first match decides: no collection or NONE shows
        // download, then error, then pinned, and anything else counts as in progress.
        if (_collection == null || _collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
            icon = android.R.drawable.stat_sys_download;
        } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            icon = android.R.drawable.stat_sys_warning;
        } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            icon = android.R.drawable.stat_sys_download_done;
        } else {
            // Pinning in progress: the tap offers to cancel it.
            icon = android.R.drawable.ic_menu_close_clear_cancel;
        }
        _iconView.setImageResource(icon);
        // The collection title becomes the accessibility description, or none when unbound.
        setContentDescription(_collection == null ? null : _collection.getTitle());
    }
}
