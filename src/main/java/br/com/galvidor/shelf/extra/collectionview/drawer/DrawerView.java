package br.com.galvidor.shelf.extra.collectionview.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * The navigation drawer's list. It shows the elements of the top-level collection through a
 * {@link DrawerAdapter}, which is rebuilt for each new collection context so the previous context's
 * listeners are released.
 */
public class DrawerView extends RecyclerView {

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    SettingsService _settingsService;
    @Inject
    BackgroundExecutor _executor;

    private DrawerAdapter _drawerAdapter = null;
    private CollectionContext _collectionContext = null;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Sets up the list with its adapter; the context must be the CollectionActivity.
     */
    public void init() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        _drawerAdapter = createAdapter();
        setAdapter(_drawerAdapter);
    }

    public DrawerAdapter getDrawerAdapter() {
        return _drawerAdapter;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        if (_collectionContext == collectionContext) {
            return;
        }
        // An adapter binds to one context only, so a new context gets a new adapter.
        if (_collectionContext != null) {
            _drawerAdapter.onDestroy();
            _drawerAdapter = createAdapter();
            setAdapter(_drawerAdapter);
        }
        _collectionContext = collectionContext;
        _drawerAdapter.setCollectionContext(collectionContext);

        int selectedIndex = _drawerAdapter.getSelectedIndex();
        if (selectedIndex >= 0) {
            scrollToPosition(selectedIndex);
        }
    }

    private DrawerAdapter createAdapter() {
        return new DrawerAdapter(getContext(), _threadUtils, _signalFactory, _authenticationModel, _settingsService, _executor);
    }
}
