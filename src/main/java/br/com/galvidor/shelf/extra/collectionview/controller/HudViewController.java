/*
 * Keeps the app bar's visibility and menu in step with the element in focus. Visibility is held in
 * flags and applied to the app bar view on the UI thread, so calls made before
 * setCollectionViewContainer take effect once the view is known. The menu only updates after
 * setActionBarMenu has been called and stops after onDestroy. setFocusContent records the focus
 * and refreshes the title and menu on the UI thread. A submitted search is sent to the same
 * activity class as a search intent.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinView;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionDrawerLayout;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.search.DpsSearchView;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import com.google.common.base.Strings;

/**
 * The heads-up display: the app bar with the title of the element in focus and its menu. The menu
 * offers refresh (collections), social share (content with a sharing URL, when the publication
 * allows sharing), search (when the publication has search) and a pin button (pinnable
 * collections). The HUD shows for a collection and hides for an article; a tap toggles it and a
 * lock keeps it shown, for example while the drawer is open.
 */
public class HudViewController {

    private final AppCompatActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final EntitlementService _entitlementService;
    private final AuthenticationModel _authenticationModel;
    private final ViewFactory _viewFactory;
    private final PreferencesService _preferencesService;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;

    /**
     * Null until setCollectionViewContainer; visibility set earlier is applied then.
     */
    private View _hudView = null;
    /**
     * Null until setActionBarMenu and after onDestroy; updateMenu does nothing while it is null.
     */
    private Menu _menu = null;
    private MenuItem _searchItem = null;
    private DpsSearchView _searchView = null;
    private MenuItem _pinItem = null;
    private PinView _pinView = null;

    /**
     * The HUD starts shown and unlocked.
     */
    private boolean _isVisible = true;
    private boolean _isLocked = false;

    private CollectionElement _focusElement = null;
    private ContentElement<?> _focusContent = null;

    /**
     * One runnable is reused, so every focus change refreshes the title and the menu together.
     */
    private final Runnable _updateFocusRunnable = new Runnable() {
        @Override
        public void run() {
            updateTitle();
            updateMenu();
        }
    };

    public HudViewController(AppCompatActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                             BackgroundExecutor executor, NetworkUtils networkUtils, EntitlementService entitlementService,
                             AuthenticationModel authenticationModel, ViewFactory viewFactory, PreferencesService preferencesService,
                             DeviceUtils deviceUtils, SearchEvents searchEvents) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _executor = executor;
        _networkUtils = networkUtils;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _viewFactory = viewFactory;
        _preferencesService = preferencesService;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;

        if (_activity.getSupportActionBar() != null) {
            // Shows the up arrow in the action bar.
            _activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setCollectionViewContainer(CollectionDrawerLayout container) {
        _hudView = container.findViewById(R.id.app_bar_layout);
        // Applies any visibility set before the view was known.
        applyVisibility();
    }

    /**
     * Adds the search and pin actions to the menu inflated by the activity.
     */
    public void setActionBarMenu(Menu menu) {
        _menu = menu;

        _searchView = new DpsSearchView(_activity);
        _searchView.setQueryHint(_activity.getString(R.string.search_hint));
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                submitSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling; only a
                // submit starts a search.
                return false;
            }
        });
        _searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.search_hint);
        _searchItem.setActionView(_searchView);
        // Shown as an icon that expands into the field and collapses again.
        _searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // A rebuilt menu replaces the pin view, so the old one is destroyed first.
        if (_pinView != null) {
            _pinView.onDestroy();
        }
        _pinView = _viewFactory.createPinView(_activity, null);
        // Starts without a title; updateMenu gives it the collection's title when the collection
        // is pinnable.
        _pinItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
        _pinItem.setActionView(_pinView);
        _pinItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateMenu();
    }

    /**
     * Called with the element that takes the focus and its content.
     */
    public void setFocusContent(CollectionElement collectionElement, ContentElement contentElement) {
        _focusElement = collectionElement;
        _focusContent = contentElement;
        _threadUtils.runOnUiThread(_updateFocusRunnable);
        // Shows for collections and hides for anything else; hide has no effect while locked.
        if (contentElement instanceof Collection) {
            show();
        } else {
            hide();
        }
    }

    public boolean isVisible() {
        return _isVisible;
    }

    public void show() {
        setVisible(true);
    }

    /**
     * Does nothing while the HUD is locked shown.
     */
    public void hide() {
        if (!_isLocked) {
            setVisible(false);
        }
    }

    public void toggle() {
        // While locked, toggling a shown HUD leaves it shown.
        if (_isVisible) {
            hide();
        } else {
            show();
        }
    }

    public void lockShown() {
        _isLocked = true;
        show();
    }

    public void unlock() {
        // Leaves the HUD as it is; only a later hide or toggle can hide it.
        _isLocked = false;
    }

    public void onDestroy() {
        if (_pinView != null) {
            _pinView.onDestroy();
            _pinView = null;
        }
        // Nulling the menu stops later focus changes from touching it.
        _menu = null;
    }

    private void setVisible(final boolean isVisible) {
        // The flag changes at once, so isVisible is current before the view is updated on the UI
        // thread.
        _isVisible = isVisible;
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyVisibility();
            }
        });
    }

    private void applyVisibility() {
        if (_hudView != null) {
            // GONE hides the app bar and frees its space.
            _hudView.setVisibility(_isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateTitle() {
        if (_activity.getSupportActionBar() != null && _focusContent != null) {
            // The short title is preferred when it is set.
            String title = !Strings.isNullOrEmpty(_focusContent.getShortTitle()) ? _focusContent.getShortTitle() : _focusContent.getTitle();
            _activity.getSupportActionBar().setTitle(title);
        }
    }

    private void updateMenu() {
        if (_menu == null) {
            return;
        }
        Publication publication = MainApplication.getPublication().getCurrent();

        MenuItem refreshItem = _menu.findItem(R.id.refresh_button);
        if (refreshItem != null) {
            // Refresh appears only for collections and is disabled while offline.
            refreshItem.setVisible(_focusContent instanceof Collection);
            refreshItem.setEnabled(_networkUtils.isOnline());
        }

        MenuItem shareItem = _menu.findItem(R.id.social_share_button);
        if (shareItem != null) {
            // Share needs sharing enabled for the publication and a non-empty sharing URL on the
            // content.
            shareItem.setVisible(publication != null && publication.isSocialSharingEnabled()
                    && _focusContent != null && !Strings.isNullOrEmpty(_focusContent.getSocialSharingUrl()));
        }

        if (_searchItem != null) {
            _searchItem.setVisible(publication != null && publication.isSearchEnabled());
            // Within search results the field starts from the current term, to refine it.
            if (_focusContent instanceof Collection && ((Collection) _focusContent).isSearch()
                    && !Strings.isNullOrEmpty(_searchEvents.getSearchTerm())) {
                // Fills in the term without submitting it.
                _searchView.setQuery(_searchEvents.getSearchTerm(), false);
            }
        }

        if (_pinItem != null) {
            boolean isPinnable = _focusContent instanceof FilteredCollection && ((FilteredCollection) _focusContent).isPinnable();
            _pinItem.setVisible(isPinnable);
            if (isPinnable) {
                _pinItem.setTitle(_focusContent.getTitle());
            }
            // A non-pinnable focus clears the pin view's collection.
            _pinView.setCollection(isPinnable ? _focusElement : null, isPinnable ? (FilteredCollection) _focusContent : null);
        }
    }

    /**
     * Starts the search; the activity receives it as a search intent.
     */
    private void submitSearch(String query) {
        DpsLog.d(DpsLogCategory.HUD, "Search submitted: %s", query);
        _referralMetrics.setMetrics(_focusElement, ReferralMetrics.GestureType.SEARCH);
        // Targets the current activity's own class with the query in the standard search extra.
        Intent intent = new Intent(_activity, _activity.getClass());
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        _activity.startActivity(intent);
        // The field loses focus and the search action collapses back to its icon.
        _searchView.clearFocus();
        _searchItem.collapseActionView();
    }
}
