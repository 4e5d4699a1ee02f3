/*
 * Extends the Cordova system WebView so that HTML content and a central gesture detector can share
 * touch gestures, and loads content with settings chosen per view. setContext copies configuration
 * from a DpsWebViewContext and must come before initEngine. initEngine builds the web view client,
 * sets up the JavaScript bridge and the clients, and picks an HTML contract by the migrated flag.
 * onTouchEvent gates each event, resets per-gesture state on ACTION_DOWN, then hands the event to
 * routeEvent, to the platform WebView handler or to the central detector once web view navigation
 * has been cancelled. The latest down and up events are kept as owned copies, and other code can
 * take each one once through the retrieve methods.
 */
package br.com.galvidor.shelf.extra.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.VisibilityOverrider;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * The android System WebView implementation for Apache Cordova Platform
 */
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected ThreadUtils _threadUtils;

    @Inject
    protected DpsGestureDetector _centralGestureDetector;

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected WebViewUtils _webViewUtils;

    protected CollectionContext _collectionContext;

    protected DynamicContentContext _contentContext;

    protected boolean _scaleContentToFit;

    protected boolean _useTransparentBackground;

    protected boolean _userInteractionEnabled;

    /**
     * Chooses between MigratedHtmlContract and JupiterHtmlContract in initEngine and is also
     * passed to the web view client.
     */
    protected boolean _isMigrated;

    protected IContentLifecycle _lifecycleDelegate;

    /**
     * Stays null until initEngine runs, and onTouchEvent dereferences it on every accepted event.
     */
    private IHtmlContract _contract = null;

    protected DpsSystemWebViewClient _webViewClient = null;

    protected Uri _uri = null;

    /**
     * Set true by onPageFinished; until then onTouchEvent refuses every event.
     */
    protected boolean _loadCompleted = false;

    protected boolean _hasSentDownToWebView = false;

    /**
     * Reset to UNKNOWN on each ACTION_DOWN. It becomes WEBVIEW on a second finger while the view
     * sits at screen x 0, or when routeEvent sees the page able to scroll.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    private DpsWebViewContext _dpsWebViewContext;

    /**
     * Held as copies made with MotionEvent.obtain; when a copy is replaced in resetGestureState it
     * is recycled.
     */
    private MotionEvent _latestDownEvent = null;

    private MotionEvent _latestUpEvent = null;

    private boolean _hasInitializedViews = false;

    private DpsSystemWebViewEngine _engine;

    /**
     * Raw screen coordinates of the latest event that passed the gating checks in onTouchEvent.
     */
    private float _latestX;

    private float _latestY;

    private String _id;

    /**
     * Holds per-gesture positions and directions, re-seeded on every ACTION_DOWN.
     */
    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    /**
     * Shared buffer for getLocationOnScreen, reused by routeEvent and GestureMotionState.reset so
     * move events allocate nothing.
     */
    private final int[] _viewLocation = new int[2];

    //*************************************************************************
    //Scrolling
    //*************************************************************************

    protected boolean _webViewNavigationCancelled = false;

    /**
     *  For use in local state tracking, hasSentDownToCentral is true if and only
     *  if the gesture moved from WebView to Central, so we can fake down
     *  events on central correctly.
     */
    private boolean _hasSentDownToCentral = false;

    /**
     * Told the vertical direction when a gesture aimed at the web view ends with ACTION_UP.
     */
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

    //*************************************************************************
    //Initialization
    //*************************************************************************

    public DpsSystemWebView(final Context context) {
        super(context, null);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");

        // Fills the @Inject fields from the application graph; scrollBy, scrollTo, onTouchEvent
        // and initViews rely on them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * The copied flags are read by initEngine and loadContent, so this must run first.
     */
    void setContext(final DpsWebViewContext webViewContext) {
        _dpsWebViewContext = webViewContext;
        _collectionContext = webViewContext.getCollectionContext();
        _contentContext = webViewContext.getContentContext();
        _id = webViewContext.getWebViewId();
        _isMigrated = webViewContext.isMigrated();
        _lifecycleDelegate = webViewContext.getLifecycleDelegate();
        _scaleContentToFit = webViewContext.scaleContentToFit();
        _useTransparentBackground = webViewContext.useTransparentBackground();
        _userInteractionEnabled = webViewContext.userInteractionEnabled();
    }

    public void initEngine(DpsSystemWebViewEngine engine) {
        _engine = engine;
        // The client is created before initViews because initViews installs it with
        // setWebViewClient.
        _webViewClient = new DpsSystemWebViewClient(engine,  _collectionContext, _contentContext, _isMigrated);
        initViews(_id);

        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _collectionContext);
        }
    }

    public DpsWebViewContext getDpsWebViewContext() {
        return _dpsWebViewContext;
    }

    @Override
    public boolean actingVisible() { return _dpsWebViewContext.actingVisible(); }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _dpsWebViewContext.getOnGestureListener();
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _dpsWebViewContext.getOnDoubleTapListener();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Only when the content is IN_VIEW and the input method is accepting text does it switch
        // the layer to software and then back to hardware, so the view always ends on a hardware
        // layer whatever type it had before.
        if (_lifecycleDelegate != null && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                // We have a webview in view that needs input - toggle hw accel.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Scroll requests are dropped entirely, not deferred, while the central detector reports
     * scaling; scrollTo below follows the same rule.
     */
    @Override
    public void scrollBy(int x, int y) {
        // Don't scroll if the overall layout is being scaled at the CollectionView
        // level.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Don't scroll if the overall layout is being scaled at the CollectionView
        // level.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;
        // Returning false leaves the event unconsumed for the parent.
        if (_dpsWebViewContext.rejectOnTouchEvent(e)) {
            return handled;
        }
        if (!_userInteractionEnabled || !_loadCompleted) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
            return handled;
        }
        int eventAction = e.getActionMasked();

        // A new ACTION_DOWN is refused while the central detector already handles a pointer. The
        // flag is raised by this view's own down and cleared on up or cancel.
        if (_centralGestureDetector.isDpsHandlingPointer() && eventAction == MotionEvent.ACTION_DOWN) {
            return handled;
        }
        final int[] locationsOnScreen = new int[2];
        getLocationOnScreen(locationsOnScreen);

        // A second finger while the view's left edge is at screen x 0 sends the gesture to the
        // page.
        if (eventAction == MotionEvent.ACTION_POINTER_DOWN && locationsOnScreen[0] == 0) {
            setGestureTarget(GestureTarget.WEBVIEW);
        }

        if (eventAction == MotionEvent.ACTION_DOWN) {
            _centralGestureDetector.setDpsHandlingPointer(true);
            resetGestureState(e, locationsOnScreen);
        } else if (eventAction == MotionEvent.ACTION_UP) {
            _centralGestureDetector.setDpsHandlingPointer(false);
            // A copy is stored because e belongs to the caller; the copy is recycled when the next
            // down arrives.
            setLatestUpEvent(MotionEvent.obtain(e));

            if (_gestureTarget == GestureTarget.WEBVIEW) {
                // yDirection is only set in routeEvent's non-central branch, so no scroll end is
                // reported for gestures that never moved vertically there.
                if (_gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
                    for (DpsAbstractWebView.ScrollListener listener : _scrollListeners) {
                        listener.onScrollEnd(_gestureMotionState.yDirection);
                    }
                }
            }
        } else if (eventAction == MotionEvent.ACTION_CANCEL) {
            _centralGestureDetector.setDpsHandlingPointer(false);
        }

        // Track the absolute (screen) coordinates of the most recent event.
        _latestX = e.getRawX();
        _latestY = e.getRawY();

        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", eventAction, e.getRawX(), e.getRawY(), _gestureTarget);

        // Dispatches three ways. With contract navigation on and not cancelled, the event goes to
        // routeEvent. Without navigation but not cancelled, the platform WebView handles it. Once
        // cancelled, the stored down is replayed to central once before each event goes there.
        if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
            routeEvent(e);
            handled = true;
        } else if (!_webViewNavigationCancelled) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
            handled = super.onTouchEvent(e);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
          if(!_hasSentDownToCentral) {
              _hasSentDownToCentral = true;
              sendToCentral(_latestDownEvent);
          }
          sendToCentral(e);
          handled = true;
        }
        return handled;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        _dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * The DpsSystemWebView doesn't support navigation through the history stack.
     */
    @Override
    public boolean canGoBack() {
        return false;
    }

    //*************************************************************************
    //Getters/Setters and considered methods
    //*************************************************************************

    /**
     * Retrieves the latest down event and nullifies it so we don't send it twice.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent downEvent = getLatestDownEvent();
        setLatestDownEvent(null);

        return downEvent;
    }

    /**
     * Retrieves the latest up event and nullifies it so we don't send it twice.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        // On API < 21, up events are withheld while a support ActionMode is active.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = _collectionContext.getActivity();
            // The stored up event is left in place, so a later call after the action mode ends can
            // still return it.
            if(activity instanceof CollectionActivity && ((CollectionActivity)activity).isSupportActionModeActive()) {
                return null;
            }
        }

        MotionEvent upEvent = getLatestUpEvent();
        setLatestUpEvent(null);

        return upEvent;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Bypasses every gate in onTouchEvent and feeds the event straight to the platform WebView
     * handler.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True only when scrolled right of the origin; isOffsetY checks the vertical origin the same
     * way.
     */
    public boolean isOffsetX() {
        return this.getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return this.getScrollY() > 0;
    }

    public DpsSystemWebViewClient getWebViewClient_2() {
        return _webViewClient;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget newGestureTarget) {
        _gestureTarget = newGestureTarget;
    }

    //*************************************************************************
    //Content Interface
    //*************************************************************************

    public boolean loadContent(String uri) {
        _uri = Uri.parse(uri);
        // Saved so the view gets its prior layer type back right after loadUrl; for example, a
        // hardware view switched to software for a transparent background ends on hardware again.
        int originalLayerType = getLayerType();
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s", (_contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent())));
        // Pinch zoom is enabled with built-in gestures, but the on-screen zoom buttons are hidden.
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        if (_scaleContentToFit) {
            // Overview mode with a wide viewport zooms the page out so its full width fits the
            // view.
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }
        
        if (_useTransparentBackground) {
            // We have a webview with transparent background - disable hardware accel.
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Send off the request to actually load url.
        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);

        super.loadUrl(uri);

        this.setLayerType(originalLayerType, null);
        // Returns true on every path; loading errors are not reflected here.
        return true;
    }

    public void unloadContent() {
        loadUrl("about:blank");
    }

    //*************************************************************************
    //Internal Only
    //*************************************************************************

    public void onPageFinished() {
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s", (_contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent())));
        // From here on onTouchEvent accepts events.
        _loadCompleted = true;
        _dpsWebViewContext.onPageFinished();
    }

    //*************************************************************************
    //Considered but external
    //*************************************************************************

    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        // Null is ignored and duplicates are allowed, so a listener added twice is notified twice;
        // remove takes out one occurrence.
        if (scrollListener != null) {
            _scrollListeners.add(scrollListener);
        }
    }

    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        if (scrollListener != null) {
            _scrollListeners.remove(scrollListener);
        }
    }

    //*************************************************************************
    //Initialization to the WebView and JS Communication
    //*************************************************************************

    void initViews(String id) {
        // Viewer settings are applied only on the first call. Caching is on when there is no
        // content context or the content enables it.
        if (!_hasInitializedViews) {
            _hasInitializedViews = true;
            _webViewUtils.applyViewerConfig(this, _contentContext == null || _contentContext.isWebViewCachingEnabled());

            // Lets scripts in file-scheme pages read content from any origin.
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

        // A new bridge object is created on each call. It wraps this view in
        // JavascriptEventToViewerGesture so script events can act as viewer gestures, tagged with
        // the id.
        DpsWebViewJavascriptInterface inter = new DpsWebViewJavascriptInterface(_collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), id);

        // Page scripts reach the bridge as a global object under this fixed name.
        addJavascriptInterface(inter, "_adobedps_native_overlay");

        setWebViewClient(_webViewClient);
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    //*************************************************************************
    //Gestures
    //*************************************************************************

    /**
     * Delegates to the active HTML contract.
     */
    public boolean isViewerNavigationEnabled() {
        return _contract.isViewerNavigationEnabled();
    }

    /**
     * Cancel standard gesture handling within the web view, sending the gesture to the central
     * handler instead.
     */
    public void cancelCurrentGestureForWebView() {
        // Once set, the flag sends every later event in the gesture to central until the next
        // ACTION_DOWN clears it.
        _webViewNavigationCancelled = true;
        // A copy is changed to ACTION_CANCEL so the stored down stays intact for the replay in
        // onTouchEvent, while the platform handler ends its own gesture.
        MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancelEvent);
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public void setLatestDownEvent(MotionEvent latestDownEvent) {
        _latestDownEvent = latestDownEvent;
    }

    public MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    public void setLatestUpEvent(MotionEvent latestUpEvent) {
        _latestUpEvent = latestUpEvent;
    }

    /**
     * Sends event to custom gesture handler and the regular web view gesture handler as well.
     */
    private void routeEvent(MotionEvent e) {
        // In the CENTRAL case, the view's own screen x is tracked, since central may move the
        // view. Control passes to the page when the view crosses back over its starting x and the
        // page can scroll that way. For example, with offsetXPos 0, prevXPos 40 and the view now
        // at -10 moving LEFT, the target becomes WEBVIEW if the page is not at its right end.
        if (_gestureTarget == GestureTarget.CENTRAL){
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
                }
                if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT
                    && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
                    && _viewLocation[0] <= _gestureMotionState.offsetXPos
                    && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT
                        && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
                        && _viewLocation[0] >= _gestureMotionState.offsetXPos
                        && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                // Updated on every move, whether or not the target changed.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }
            // Checked again because the target may have just flipped. While still CENTRAL, only up
            // and cancel also reach the platform handler, so it closes its own gesture.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(e);
                if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(e);
                }
            } else {
                super.onTouchEvent(e);
            }
        } else {
            // Outside CENTRAL, the finger's raw Y sets the vertical direction; an unchanged Y
            // keeps the previous direction, and every event still reaches the web view.
            if (e.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
            } else if (e.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
            }
            _gestureMotionState.prevYPos = e.getRawY();
            super.onTouchEvent(e);
        }
    }

    private void sendToCentral(MotionEvent e) {
        // Rewrites the event in place to raw screen coordinates, since the central detector works
        // in screen space.
        e.setLocation(e.getRawX(), e.getRawY());
        _centralGestureDetector.onTouchEvent(e);
    }

    private void resetGestureState(MotionEvent e, final int[] locationsOnScreen) {
        // The previous up copy is dropped and recycled so a stale up cannot be retrieved during
        // the new gesture.
        MotionEvent latestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (latestUpEvent != null) {
            latestUpEvent.recycle();
        }
        resetDownEvent(e);
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;
        _gestureMotionState.reset(e);
    }

    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        // LEFT can scroll unless the right edge of the viewport meets the content end; for
        // example, with content 2000, width 800 and scrollX 1200, the sum equals 2000, so this
        // returns false. RIGHT can scroll unless scrollX is 0, and NONE never scrolls.
        boolean willScroll = false;
        int webContentWidth = this.computeHorizontalScrollRange();
        int webViewWidth = this.getWidth();
        int webViewScrollXPos = this.getScrollX();
        if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT) {
            if (webViewScrollXPos + webViewWidth != webContentWidth) {
                willScroll = true;
            }
        } else if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT) {
            if (webViewScrollXPos != 0) {
                willScroll = true;
            }
        }
        return willScroll;
    }

    private void resetDownEvent(MotionEvent e) {
        MotionEvent latestDownEvent = getLatestDownEvent();
        // The new copy is stored before the old one is recycled, so the field never holds a
        // recycled event.
        setLatestDownEvent(MotionEvent.obtain(e));
        if (latestDownEvent != null) {
            latestDownEvent.recycle();
        }
    }

    /**
     * An inner class, so reset can use the outer view's getLocationOnScreen and shared buffer.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;
        public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
        public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

        public void reset(MotionEvent e) {
            // The x fields hold the view's screen position, while the y fields hold the finger's
            // raw Y; both directions start at NONE.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            _gestureMotionState.offsetYPos = e.getRawY();
            _gestureMotionState.prevYPos = e.getRawY();
            xDirection = DpsAbstractWebView.Direction.NONE;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    }
}
