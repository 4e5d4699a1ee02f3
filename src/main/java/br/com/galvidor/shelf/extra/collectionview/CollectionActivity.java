/*
 * Hosts the collection reader screen. It builds a drawer layout with a toolbar, a HUD controller
 * and a drawer menu, and shows one CollectionFragment at a time in R.id.collection_container. Each
 * navigation commits a new fragment onto the fragment back stack, with shared-element transitions
 * from Lollipop on. Navigation requests from intents, the drawer and callers are held in a static
 * pending URI until a CollectionContext has been set and the activity is running; the context's
 * NavigationController then handles them. Lifecycle callbacks recreate the activity when
 * orientation or multi-window size stop matching. In preflight mode, publication access is
 * re-checked on resume and whenever the account list refreshes.
 */
package br.com.galvidor.shelf.extra.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment;
import br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment;
import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionScrollPositionManager;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.HudViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAt;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerMenuItem;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerView;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.paywall.PaywallDialogFragment;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionDrawerLayout;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.library.settings.SettingsActivity;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.placeholder.TestActivity;
import br.com.galvidor.shelf.extra.preflightview.PreflightModel;
import br.com.galvidor.shelf.extra.preflightview.PreflightNavigator;
import br.com.galvidor.shelf.extra.push.DpsGcmListenerService;
import br.com.galvidor.shelf.extra.push.PushService;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.socialshare.SocialShareService;
import br.com.galvidor.shelf.extra.transition.SimpleTransitionListener;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.GenerateCoverageReport;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

public class CollectionActivity extends DpsActivity {

    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    DpsGestureListener _gestureListener;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    PushService _pushService;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PreflightModel _preflightModel;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    SocialShareService _socialShareService;
    /**
     * Random id appended to the "social.analytics." action, so that share-result broadcasts reach
     * only the receiver of this activity instance. It is set in onCreate and passed to
     * getShareIntent.
     */
    private String _socialShareReceiverId;
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy. It stays
     * null when onCreate returns early, which onDestroy checks for.
     */
    private BroadcastReceiver _socialShareReceiver;
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _contentView = null;
    /**
     * The fragment currently in the collection container under tag "fragment_tag". navigateTo
     * replaces it, onBackPressed re-reads it by tag, and resetAndRecreateActivity clears it.
     */
    private CollectionFragment _fragment = null;
    private Menu _menu;
    /**
     * Set by onDown when a touch hid a visible HUD. The following single tap then does not reopen
     * the HUD.
     */
    private boolean _hudAlreadyHidden = false;

    private TextView _previewModeLabel ;

    /**
     * Stays null until setCollectionContext is called. While it is null, pending navigation in
     * _navToUri is not delivered.
     */
    private CollectionContext _collectionContext;
    private View _preflightMyProjectsButton;

    private HudViewController _hudController;
    private DrawerView _drawerView;
    /**
     * _isSupportActionModeActive and _actionMode are only maintained below Lollipop, where a focus
     * change must end the action mode.
     */
    private boolean _isSupportActionModeActive = false;
    private ActionMode _actionMode = null;

    /**
     * Static, so one pending URI is shared by every instance. A URI stored by one instance, for
     * example by navigateTo while stopped, can be consumed by another instance in onResume or
     * setCollectionContext. It is cleared once handled.
     */
    private static Uri _navToUri = null;
    // Track whether this activity is in the wrong orientation. This is set in activityInWrongOrientation()
    private Boolean _activityInWrongOrientation = null;

    /**
     * Usable screen size measured in onCreate. isActivityDimensionChangedInMultiWindow compares
     * against it to detect multi-window resizing.
     */
    private Dimension _activityDimension = null;

    /**
     * Set in onCreate from the launching intent and exposed through getLoadAt; later intents do
     * not change it.
     */
    private LoadAt _loadAt = null;

    public CollectionActivity() {
        // Injection happens at construction, so every @Inject field and the DpsActivity members
        // are ready before any lifecycle callback. This requires the application and its graph to
        // exist when the framework instantiates the activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This has to be set before calling onCreate().
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // When finish() is called in onCreate, the framework goes straight on to onDestroy. The
        // null checks there cover the view and receiver fields left unset by these early returns.
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            // If this activity is not the task root, finish it when it was started as the launcher's main activity
            // or with the finish action.
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            } else if ("dps.action.finish".equals(intentAction)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // Measured before the orientation check, so the multi-window comparison has a baseline
        // even if later setup is skipped.
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);

        // When the orientation is wrong, no views, controllers or receiver are created. onStart's
        // shouldRecreate sees the same cached answer and can then recreate the activity.
        if (activityInWrongOrientation()) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
        } else {

            // A PhoneGap-server preview skips the preflight access check here and in onStart and
            // onResume.
            if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
                checkAndRevokePreflightAccess();
            // Clears gesture state that may be left over from a previous activity instance.
            _gestureDetector.reset();

            // Create the view
            _contentView = _viewFactory.createCollectionViewContainer(this);
            // The container must be the content view before the toolbar and the drawer and label
            // views are looked up inside it.
            setContentView(_contentView);
            Toolbar toolbar = (Toolbar) _contentView.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Create the HUD controller
            _hudController = _controllerFactory.createHudViewController(this);
            // Hardware volume keys adjust media volume while this screen is shown.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Set up the view
            _hudController.setCollectionViewContainer(_contentView);

            // Set up DrawerToggle
            _drawerToggle = new ActionBarDrawerToggle(this, _contentView, R.string.openDrawer, R.string.closeDrawer) {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Any positive offset means part of the drawer is visible, so the HUD is held
                    // shown. An offset of 0 means fully closed, which releases the hold.
                    if (slideOffset > 0) {
                        _hudController.lockShown();
                    } else {
                        _hudController.unlock();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    _hudController.lockShown();
                    // Hides the soft keyboard when the drawer opens, so a focused search field
                    // does not keep it over the drawer.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null)
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    _hudController.unlock();
                }
            };

            // The toggle doubles as drawer listener so its icon animates with the drawer,
            // alongside the HUD locking above.
            _contentView.setDrawerListener(_drawerToggle);

            // Handle NAVTO intent action
            if (null != getIntent() && "dps.action.NAVTO".equals(getIntent().getAction()))
                _navToUri = getIntent().getData();

            // Save navigation URI passed in from the intent (to be handled later, if possible.)
            String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
            // Assigned after the NAVTO data, so a navTo extra wins when an intent carries both.
            if (navTo != null)
                _navToUri = Uri.parse(navTo);

            // Initialize the drawer icon
            _loadAt = _collectionViewUtils.getLoadAtFromIntent(getIntent());
            CollectionElement collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
            // The drawer icon is set from the intent's load-at, because no CollectionContext
            // exists yet at this point.
            updateDrawerToggle(collectionElement);

            // Initialize and load the fragment
            _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

            // Allow the drawer toggle view to sync its state with the drawer state
            _drawerToggle.syncState();

            _drawerView = (DrawerView)findViewById(R.id.drawer_list_container);
            if (_drawerView != null) {
                _drawerView.init();
                // On a first creation _collectionContext is still null here; setCollectionContext
                // passes it to the drawer later.
                if (_collectionContext != null) {
                    _drawerView.setCollectionContext(_collectionContext);
                }
            }

            _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
            if (_previewModeLabel != null) {
                // The preview label is visible only in preview mode outside preflight; in every
                // other case it is hidden.
                if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                    _previewModeLabel.setVisibility(View.VISIBLE);
                }
                else {
                    _previewModeLabel.setVisibility(View.GONE);
                }
            }

            _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
            if (_preflightMyProjectsButton != null) {
                // The back-to-projects button is visible only in preflight. Clicking it clears the
                // stored preflight orientation and publication before leaving for the drawer
                // activity.
                if (MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                    _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                    _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _preferencesService.setString("PreflightOrientation", null);
                                _preferencesService.setString("PreflightPublication", null);

                                // This starts the DrawerActivity
                                PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                            }
                        }
                    );
                }
                else
                    _preflightMyProjectsButton.setVisibility(View.GONE);
            }

            // Init receiver for social share analytics
            _socialShareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts whose package differs from this app's package are ignored.
                    if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                        ComponentName component =
                                (ComponentName) intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                        CollectionElement collectionElement = getCollectionElementInFocus();
                        _socialShareService.sendAnalytics(component, collectionElement);
                    }

                }
            };
            _socialShareReceiverId = UUID.randomUUID().toString();
            // Registered on the application context, so onDestroy must unregister it from that
            // same context.
            getApplicationContext().registerReceiver(
                    _socialShareReceiver,
                    new IntentFilter("social.analytics." + _socialShareReceiverId));
        }

    }

    /**
     * Returns true only when the launching intent has extras containing the "phonegapServer" key.
     * Without extras the result is false.
     */
    private boolean isPreviewFromPhoneGapServer()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            return false;
        return bundle.containsKey("phonegapServer");
    }

    /**
     * Looks up the current publication's name in the preflight model. The prompt goes through
     * runOnUiThread because this check also runs from the account-list signal handler, not only
     * from lifecycle callbacks.
     */
    private void checkAndRevokePreflightAccess() {
        String publicationId = MainApplication.getPublication().getCurrent().getName();
        if(!_preflightModel.isPublicationViewPermitted(publicationId))
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
    }

    /**
     * A null element or a top-level collection shows the drawer indicator. Any nested element
     * disables it, and ActionBarDrawerToggle then shows the up arrow in its place.
     */
    private void updateDrawerToggle(CollectionElement collectionElement) {
        if (collectionElement == null || collectionElement.isTopLevelCollection()) {
            _drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            _drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current fragment
        if (_fragment != null)
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Recreation is posted rather than run, so the rest of onStart is skipped for an instance
        // that is about to be replaced.
        boolean shouldRecreate = shouldRecreate();

        if (shouldRecreate) {
            recreateActivity();
        }
        else {
            // Show the analytics opt in dialogue if it is required
            if (_analyticsTracker.isOptInDialogRequired()) {
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            }
            else {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // Always set user push opt in to the current saved preference value
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            // Gestures are tracked over the whole window's decor view.
            _gestureListener.setRoot(getWindow().getDecorView());
            _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                // A touch that lands while the HUD is visible hides it and records that. The touch
                // counts as consumed only in that case.
                public boolean onDown(MotionEvent e) {
                    _hudAlreadyHidden = false;
                    boolean result = false;
                    if (_hudController != null && _hudController.isVisible()) {
                        _hudController.hide();
                        _hudAlreadyHidden = true;
                        result = true;
                    }
                    return result;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    boolean result = false;
                    // A confirmed tap first dismisses the keyboard and clears focus, then toggles
                    // the HUD.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        currentFocus.clearFocus();
                    }

                    // hud should close, or should open, but not both
                    if ((_hudController != null)&!_hudAlreadyHidden) {
                        toggleHud();
                        result = true;
                    }

                    return result;
                }
            });
            if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
                _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer())
            checkAndRevokePreflightAccess();

        // Delivers a URI saved by onCreate, onNewIntent or a stopped navigateTo, as soon as a
        // collection context exists.
        if (_navToUri != null && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(MainApplication.isPreflight())
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);

    }

    public void onDrawerItemSelected(DrawerMenuItem item) {
        // Every handled item falls through to closeDrawer at the end. The default case returns
        // early and leaves the drawer open.
        switch (item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;
                // Navigate after a short delay.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155, false);
                break;

            case SETTINGS:
            {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }

            case SIGN_IN: {
                // Acts as a toggle: a signed-in user is signed out, otherwise a sign-in dialog is
                // shown. Web-view sign-in needs a network connection and only shows an alert when
                // offline.
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                }
                else {
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        if (_networkUtils.isOnline()) {
                            WebViewAuthenticationFragment.showAuthenticationDialog(this);
                        }
                        else {
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.authenticationNoNetwork)
                                    .setPositiveButton(R.string.alert_ok, null)
                                    .create()
                                    .show();
                        }
                    }
                    else
                        NativeAuthenticationFragment.showAuthenticationDialog(this);
                }
                break;
            }

            case TEST_ACTIVITY:
                {
                    // The intent is built from the application's current activity rather than from
                    // this instance.
                    Intent intent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                    startActivity(intent);
                }
                break;

            default:
                return;
        }
        _contentView.closeDrawer(Gravity.LEFT);
    }

    /**
     * Method is intended to intercept and track all swipes on this page
     *
     * @param ev the pointer event type
     * @return true if the pointer event is consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch reaching the activity goes to the shared gesture detector, whose result
        // decides consumption.
        boolean result = _gestureDetector.onTouchEvent(ev);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Renderer logging and bitmap release happen only when the activity is really finishing,
        // not when it is destroyed for recreation.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }
        if (_hudController != null)
            _hudController.onDestroy();
        if (_socialShareReceiver != null) {
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }
        if (_drawerView != null)
            _drawerView.getDrawerAdapter().onDestroy();
    }

    /**
     * OnCreateOptionsMenu gets called when the toolbar object is created
     * When function returns true, the menu is displayed.
     * When returns false, not displayed
     **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // In the wrong orientation onCreate built no HUD controller, so no menu is inflated and
        // false hides it.
        if (!activityInWrongOrientation()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_article, menu);
            _menu = menu;
            _hudController.setActionBarMenu(menu);

            if (MainApplication.isPerformance())
            {
                // Group 1 items with ids 1 to 6 match the numeric branches in
                // onOptionsItemSelected.
                menu.add(1, 1, 0, "Enable Performance Log");
                menu.add(1, 2, 1, "Disable Performance Log");
                menu.add(1, 3, 2, "Write Performance Log");
                menu.add(1, 4, 3, "Delete Performance Log");
                menu.add(1, 5, 4, "Write Network Log");
                menu.add(1, 6, 5, "Write Code Coverage Data");
            }
            result = true;
        }
        return result;
    }

    /**
     * Functionality for item selections is done here
     **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The fragment gets the first chance at the item, then the drawer toggle, and only then
        // this activity.
        if (_fragment != null && _fragment.onOptionsItemSelected(item)) {
            result = true;
        } else if (_drawerToggle.onOptionsItemSelected(item)) {
            result = true;
        } else {
            int i = item.getItemId();
            if (i == android.R.id.home) {
                // Reads the context from _fragment without a null check on the fragment itself.
                CollectionContext collectionContext = _fragment.getCollectionContext();
                if (collectionContext != null) {
                    _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(),
                            ReferralMetrics.GestureType.UP);
                }

                // Example: with no back stack and a top-level collection whose leading chunk shows
                // [A, B], up goes to A. A shell collection, a missing chunk or an empty chunk
                // leaves the screen unchanged.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // If there is no backstack, then an 'up' gesture means, go to the first article of the tlc.
                    if (collectionContext != null) {
                        Collection tlcCollection = _collectionContext.getDrawerCollection();
                        if (!tlcCollection.isShell()) {
                            ISignalingPagedChunk chunk = tlcCollection.getLeadingChunk();
                            if (chunk != null) {
                                // Copies the viewable elements into a list before indexing them.
                                ArrayList<CollectionElement> elements = new ArrayList<>(chunk.getViewableElements());
                                if (!elements.isEmpty()) {
                                    navigateToTlcElement(elements.get(0));
                                }
                            }
                        }
                    }
                }
                else {
                    // If there's a backstack, 'up' simply means act like 'back'.
                    onBackPressed();
                }
            } else if (i == R.id.social_share_button) {
                actionSocialShare();
            } else if (i == R.id.refresh_button) {
                refreshCollection();
            } else if(i == 1) {
                PerformanceLogger.isPerformanceLogEnabled = true;
            } else if(i == 2) {
                PerformanceLogger.isPerformanceLogEnabled = false;
            } else if(i == 3) {
                PerformanceLogger.writePerformanceMetricToFile();
            } else if(i == 4) {
                PerformanceLogger.deletePerformanceMetricFile();
            } else if(i == 5) {
                PerformanceLogger.writeNetworkLog();
            } else if(i == 6) {
                GenerateCoverageReport.write();
            } else {
                // Unknown items go to the superclass and skip the result = true below.
                return super.onOptionsItemSelected(item);
            }
            result = true;
        }
        return result;
    }

    private void actionSocialShare() {
        CollectionElement ce = getCollectionElementInFocus();
        if (ce != null){
            // Passes the receiver id that forms the action name registered in onCreate. Nothing
            // happens when no element is in focus.
            startActivity(_socialShareService.getShareIntent(getApplicationContext(), ce, _socialShareReceiverId));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        //Save navigation URI passed in from the intent (to be handled later, if possible.)
        String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        // Checked first for every new intent, whichever branch runs next.
        if (navTo != null)
            _navToUri = Uri.parse(navTo);

        // Branch order matters: search, then preflight publication switch, then push, then
        // sideloading. Only the first match runs.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) &&
                MainApplication.getPublication().getCurrent().isSearchEnabled()) {
            // Skip tracking the next collection view, then track the search and navigate to its results.
            _collectionEvents.ignoreNextView();

            _searchEvents.setSearchTerm(intent.getStringExtra(SearchManager.QUERY));
            _searchEvents.trackSearchExecution(_fragment.getCollectionContext().getCollectionElement());
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            navigateTo(loadAt, null, false);
        }
        else if(MainApplication.isPreflight() && intent.hasExtra("PreflightPublication"))
        {
            String publicationId = null;
            String userPublicationId = intent.getExtras().getString("PreflightPublication");
            // Example: the current publication is "A" and the extra is "B", so the activity is
            // reset. When there is no context, publicationId stays null and any non-null extra
            // also causes a reset.
            if (userPublicationId != null && _collectionContext != null) {
                UnversionedReference<Publication> publicationReference = _collectionContext.getPublication();
                if (publicationReference != null)
                {
                    Publication publication = publicationReference.getCurrent();
                    if (publication != null)
                        publicationId = publication.getName();
                }
            }
            if (!Objects.equals(publicationId, userPublicationId)) {
                resetAndRecreateActivity();
            }
        }
        else if (intent.hasExtra(DpsGcmListenerService.INTENT_SOURCE) &&
                intent.getStringExtra(DpsGcmListenerService.INTENT_SOURCE).equals(DpsGcmListenerService.PUSH)) {
            // Replaces the stored intent, so later getIntent calls see the push intent.
            setIntent(intent);
        }

        else {
            // Navigate to load at if a LOAD_VIA_SIDELOADING is received instead of triggering activity recreation.
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            // A sideloading load-at navigates inside this activity instead of recreating it; any
            // other load-at is ignored.
            if (loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                navigateTo(loadAt, null, false);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);

        // Only recreates when shouldRecreate holds; otherwise the drawer toggle adapts to the new
        // configuration.
        if (shouldRecreate()) {
            DpsLog.i(DpsLogCategory.ACTIVITY, "Recreating collection activity.");
            recreateActivity();
        } else {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private boolean shouldRecreate() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;

        // isInteractive is used from KitKat Watch on; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            //noinspection deprecation
            isScreenOn = powerManager.isScreenOn();
        }

        _deviceUtils.getUsableScreenDimensions(this);

        // Recreation needs a running activity with the screen on, plus either the wrong
        // orientation or a multi-window size change.
        return !isActivityStopped() && isScreenOn &&
                (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());

    }

    /**
     * Checks dimension of current activity and see if its changed because of multi window mode
     *
     * @return true if there is a dimension change using multiWindow mode
     */
    private boolean isActivityDimensionChangedInMultiWindow() {
        // Compares the current usable size with the one from onCreate. Example: 1080x1920 at
        // creation and 1080x960 now gives true. Outside multi-window mode, or before Android N,
        // the result is always false.
        boolean isActivityDimensionChanged = false;

        //Do screen dimension check only if sdk >= N and in multiwindow mode
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && isInMultiWindowMode()) {
            Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);
            if (_activityDimension.width != currentDimension.width ||
                    _activityDimension.height != currentDimension.height ) {
                    isActivityDimensionChanged = true;

            }
        }

        return isActivityDimensionChanged;
    }


    /* Checks to see if the device is in the correct orientation
     *
     * @return boolean value signifying whether the orientation is correct or not
     **/
    private boolean activityInWrongOrientation() {
        // Computed once per instance from DeviceUtils.setOrientation and cached. A new answer
        // therefore needs a new instance, which recreation provides.
        if (_activityInWrongOrientation == null) {
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);
            // On Android N and later, a mismatch seen while in multi-window mode is not treated as
            // wrong orientation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && _activityInWrongOrientation) {
                //Check if we are in multiwindow mode to see if its the multiwindow mode to blame for the incorrect orientation or not
                _activityInWrongOrientation = !isInMultiWindowMode();
            }
        }
        return _activityInWrongOrientation;
    }

    private void recreateActivity() {
        // By posting on the UI thread, we guarantee that this will happen sometime while the activity is not doing
        // anything else.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 1, false);
    }

    /**
     * Removes every fragment, so the new instance does not restore them from saved state.
     * _fragment is nulled, so onSaveInstanceState during recreate stores no removed fragment.
     */
    private void resetAndRecreateActivity() {
        // By posting on the UI thread, we guarantee that this will happen sometime while the activity is not doing
        // anything else.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Remove any old fragments so they are not restored by the new Activity instance
                FragmentManager fragmentManager = getSupportFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    for (Fragment fragment : fragments) {
                        if (fragment != null) {
                            fragmentTransaction.remove(fragment);
                        }
                    }
                    fragmentTransaction.commit();
                }
                _fragment = null;

                recreate();
            }
        }, 1, false);
    }

    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // The current fragment's transition view is made visible again before the screen changes.
        if (_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }
        _contentView.closeDrawers();

        // In preflight, outside a PhoneGap preview, back with an empty fragment stack leaves for
        // the drawer activity. The stored orientation and publication are cleared first.
        if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);

            // This starts the DrawerActivity
            PreflightNavigator.goToDrawerActivity(this);
        }
        else
        {
            super.onBackPressed();

            // onBackPressed causes the CollectionFragment sent into onCreate() to be out of date. Update to the most recent
            // CollectionFragment after going back so onSaveInstanceState doesn't use the wrong fragment.
            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");

            // The activity's context is pointed at the fragment now shown, which also updates the
            // drawer and the toggle.
            if (_fragment != null && _fragment.getCollectionContext() != null) {
                setCollectionContext(_fragment.getCollectionContext());
            }
        }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    /**
     * onKeyDown is called when a button is pressed on the keypad.
     * KEYCODE_BACK is a special case to detect referral information.
     * Pressing the button and not handling it (just tracking) will trigger the
     * default behavior of the back button.
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is recorded for referral metrics first. It is consumed only when the navigation
        // controller handles it; otherwise default handling continues and reaches onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Reads the context from _fragment without checking that the fragment exists.
            final CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(),
                        ReferralMetrics.GestureType.BACK);
                if (collectionContext.getNavigationController() != null &&
                        collectionContext.getNavigationController().handleBackNavigation()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On the first activity launch the event is populated normally; afterwards it is reported as handled
     * without populating it.
     **/
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean result;
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            result = super.dispatchPopulateAccessibilityEvent(event);
        } else {
            result = true;
        }

        return result;
    }

    private void refreshCollection() {
        final CollectionElement element = getCollectionElementInFocus();
        // Refresh applies only when the focused element's content is a Collection. The update
        // check runs on the background executor, and shell collections are skipped there.
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                public void run() {
                    if(!element.getContentElement().isShell())
                        element.getUnversionedReference().checkForUpdate();
                }
            });
        }
    }

    // Retrieves the current collection element in focus
    private CollectionElement getCollectionElementInFocus() {
        CollectionElement collectionElement = null;
        // get the collection element corresponding to the article that is currently in focus
        if (_fragment.getCollectionContext() != null) {
            // Takes the element at the scroll position's focus index among its viewable elements.
            CollectionScrollPosition position = _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition();
            List<CollectionElement> collectionElements = position.getViewableElements();
            // Arrays start at zero for the index, so need to check if the current index is less than the array size.
            if (position.getFocusIndex() >= 0 && position.getFocusIndex() < collectionElements.size()) {
                collectionElement = collectionElements.get(position.getFocusIndex());
            }
        }
        return collectionElement;
    }

    /**
     * Getter for class variable of type HudViewController
     *
     * @return HudViewController object
     */
    public HudViewController getHudViewController() {
        return _hudController;
    }

    /**
     * Setter for class variable of type CollectionContext
     *
     * @param collectionContext the collectionContext that you want to set collectionContext to
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;

        if (_drawerView != null) {
            _drawerView.setCollectionContext(collectionContext);
        }

        // The drawer icon follows the element of the new context.
        updateDrawerToggle(collectionContext.getCollectionElement());

        // A pending URI is delivered now only while the activity is not stopped; otherwise
        // onResume delivers it later.
        if (_navToUri != null && !isActivityStopped()) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    /**
     * Method to navigate to the given URI, deferring it while the activity is stopped
     *
     * @param uri
     */
    public void navigateTo(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"CollectionActivity.navigateTo: %s",uri);
        // Navigation runs at once only when the activity is running and a context exists.
        // Otherwise the URI waits in the static _navToUri.
        if (!isActivityStopped() && _collectionContext != null)
            _collectionContext.getNavigationController().handleNavToUri(uri);
        else
            _navToUri = uri;

        // The new instance finishes itself in onCreate when it is not the task root, because of
        // the finish action. The pending URI is then consumed by whichever instance resumes with a
        // collection context.
        if (isActivityStopped()) {
            // Navigating from the background starts a new activity instance.
            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        // Any paywall dialog is dismissed on every call, whether navigation ran or was deferred.
        PaywallDialogFragment.dismissDialog(this);
    }
    
    /**
     * Method to navigate to the next element in the collection after the current one
     *
     * @param loadAt
     * @param sharedElement shared element to make available as the transition view.
     */
    public void navigateTo(LoadAt loadAt, View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    /**
     * Method to navigate to the specified element in the collection, with or without flushing the activity backstack.
     *
     * @param loadAt
     * @param sharedElement shared element to make available as the transition view.
     * @param flushBackStack if true then replaces this activity with a new collection activity.
     */
    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,"CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b",loadAt, flushBackStack);

        // Flushing starts a fresh activity in a cleared task with the load-at as an extra. No
        // fragment transaction happens in this instance.
        if (flushBackStack) {
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            // Start the collection activity in a new, cleared task without an animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0); // Otherwise, an animation is shown as we replace activities.
        } else {
            // A paused fragment cannot take a transaction safely, so the call waits for that
            // fragment's resumed signal. It then runs again once on the UI thread and re-checks
            // all conditions.
            if (_fragment != null && !_fragment.isResumed()) {
                // Defer the navigation until the current fragment is resumed.
                _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                    @Override
                    public void onDispatch(Void data) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navigateTo(loadAt, sharedElement, flushBackStack);
                            }
                        });
                    }
                });
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                TransitionInflater inflater = TransitionInflater.from(this);
                Transition enterTransition = null;
                // Transitions are prepared only when a fragment is already shown. For the first
                // fragment enterTransition stays null.
                if (_fragment != null && inflater != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        enterTransition = inflater.inflateTransition(android.R.transition.move);

                        // Adding fade for all non moving views
                        Fade exitFragmentTransition = new Fade();
                        // The outgoing fragment fades only after the move transition's duration,
                        // so shared elements finish moving first.
                        exitFragmentTransition.setStartDelay(enterTransition.getDuration());

                            _fragment.setExitTransition(exitFragmentTransition);

                        Fade reenterFragmentTransition = new Fade();
                        _fragment.setReenterTransition(reenterFragmentTransition);
                    }
                }

                // The new fragment replaces _fragment before the transaction, so later callbacks
                // refer to it.
                _fragment = new CollectionFragment();
                if (inflater != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (sharedElement != null) {
                            // Only an ImageCardView shows its transition view before the
                            // transaction.
                            if(sharedElement instanceof ImageCardView)
                                ((ImageCardView)sharedElement).showTransitionView();

                            _fragment.setSharedElementEnterTransition(enterTransition);

                            // Move transition for the shared element on return
                            Transition destinationTransition =
                                    inflater.inflateTransition(android.R.transition.move);
                            _fragment.setSharedElementReturnTransition(destinationTransition);

                            // Used to hide transition view on return
                            destinationTransition.addListener(new SimpleTransitionListener() {
                                @Override
                                public void onTransitionEnd(Transition transition) {
                                    _threadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ImageCardView)sharedElement).hideTransitionView();
                                        }
                                    });

                                }
                            });
                        }
                        // Once the enter transition ends, the new fragment's transition view is
                        // hidden; it reads _fragment when that happens.
                        if(enterTransition != null) {
                            // Used to hide the fragment's transition view once the enter transition ends
                            enterTransition.addListener(new SimpleTransitionListener() {
                                @Override
                                public void onTransitionEnd(Transition transition) {
                                    _threadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _fragment.hideTransitionView();
                                        }
                                    });

                                }
                            });
                        }
                    }
                }

                // Without a load-at the fragment gets no arguments.
                if (loadAt != null) {
                    Bundle args = new Bundle();
                    args.putSerializable("load_at", loadAt);
                    _fragment.setArguments(args);
                }

                if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    //Use image from the transition view
                    View transitionView = ((ImageCardView)sharedElement).getTransitionView();


                    // The fragment takes the transition view's name, and the view is paired under
                    // that name as a shared element.
                    _fragment.setTransitionName(transitionView.getTransitionName());
                    fragmentTransaction.addSharedElement(transitionView, transitionView.getTransitionName());
                }
                // Added to the back stack, so back and up pop to the previous fragment.
                fragmentTransaction.addToBackStack(null);

                // Tag "fragment_tag" is the one onBackPressed and onCreate use to find the current
                // fragment.
                fragmentTransaction.replace(R.id.collection_container, _fragment, "fragment_tag");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Pops the back stack one step per UI-thread post until the shown fragment's element differs
     * from the starting one, or the stack is empty. Example: two stacked fragments showing the
     * same element lead to two pops.
     */
    private class NavToParentRunnable implements Runnable {
        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(CollectionElement collectionElement) {
            _currentCollectionElement = collectionElement;
        }

        @Override
        public void run() {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                onBackPressed();

                // Reference equality: only the identical element object triggers another pop.
                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
                }
            }
        }
    }

    private void navigateToTlcElement(final CollectionElement navTo) {
        final CollectionContext collectionContext = _fragment.getCollectionContext();
        // When the shown collection is the top-level collection itself, navigation stays in place
        // and clears the controller's back stack. A null context goes to the restart branch.
        if (collectionContext != null &&
                collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
            // If the current collection is the tlc, then just navigate to the child article.
            NavigationController navController = collectionContext.getNavigationController();
            boolean isHorizontal =
                    ((Collection)MainApplication.getPublication().getCurrent().
                            getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
            navController.navTo(navTo, isHorizontal);
            navController.clearBackStack();
        } else {
            // If the current collection is not the tlc, flush the activity stack and then navigate to the article.

            // Change the scroll position of the top level content so that the new activity will start from the correct position.
            CollectionElement tlcElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
            // The top-level content's scroll position is set to the target's name and persisted in
            // the background. The restarted activity then opens on that element.
            tlcElement.setScrollPosition(new CollectionScrollPosition(navTo.getContentElement().getName()), new NavigationController.ScrollDescriptor(this, false), false);
            tlcElement.backgroundPersist();
            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, tlcElement.getId(), null, null, collectionContext, null);

            navigateTo(loadAt, null, true);
        }
    }

    /**
     * Non transition navigation that goes to the parent of current fragment
     * using backstack when available
     */
    public void navigateToParent() {
        // Posted rather than run directly, so popping happens after the current UI work; it needs
        // a fragment with a context.
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);
    }

    public void toggleHud() {
        // Does nothing when onCreate skipped building the HUD controller.
        if (_hudController != null)
            _hudController.toggle();
    }

    /**
     * The load-at that onCreate made from the intent, with the article list of a local content
     * server already downloaded; null before onCreate made it.
     */
    public LoadAt getLoadAt() {
        return _loadAt;
    }

    public CollectionFragment getFocusCollectionFragment(){
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // Below Lollipop, finish the action mode when the focused element changes.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            }
            _actionMode = mode;
            _isSupportActionModeActive = true;
        }

        // On every version the HUD is held shown during an action mode and released when it
        // finishes.
        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                // Mirrors the subscription made when the action mode started. _actionMode keeps
                // its last value.
                collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            }
            _isSupportActionModeActive = false;
        }

        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    /**
     * Registered in onStart for preflight and removed in onStop. Every refreshed account list
     * re-checks access to the current publication.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            checkAndRevokePreflightAccess();
        }
    };

    /**
     * Acts only on "scrollPosition" changes. Example: a focus index moving from 2 to 3 finishes
     * the action mode, while 2 to 2 keeps it.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
                    if ("scrollPosition".equals(data.getPropertyName())) {
                        int newFocusIndex = ((CollectionScrollPosition) data.getNewValue()).getFocusIndex();
                        int oldFocusIndex = ((CollectionScrollPosition) data.getOldValue()).getFocusIndex();
                        if (newFocusIndex != oldFocusIndex && _actionMode != null) {
                            _actionMode.finish();
                        }
                    }
                }
            };
}
