/*
 * Base class for content shown in a web view inside a collection fragment. The constructor injects
 * dependencies; postConstructInitialize then obtains a Cordova-backed view from the factory,
 * registers for fragment destruction and blocks visibility, so it relies on _lifecycleDelegate
 * having been set, since it starts as null. loadContent builds the URL from _uri plus any pending
 * anchor, asks the view to load it once, hooks fragment start and stop to resume and pause the
 * view, and lifts the visibility blocker. unloadContent and forceNextReload reset the load flags
 * and the ready state. Destroying the fragment hands the view back to the factory.
 */
package br.com.galvidor.shelf.extra.webview;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.VisibilityOverrider;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.delegates.IHtmlLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

public abstract class DpsAbstractWebView
  implements HasOnDoubleTapListener,
  HasOnGestureListener,
  VisibilityOverrider,
  IContent,
  IDpsWebViewCallback,
  IDpsWebViewSetting
{
  public interface ScrollListener
  {
    public void onScrollEnd(Direction direction);
  }

  public enum Direction
  {
    NONE, LEFT, RIGHT, UP, DOWN
  }

  //---------------------------------------------------------------------------------------------
  // MEMBERS
  //---------------------------------------------------------------------------------------------

  protected final WebViewType            _webViewType;
  protected final CollectionContext      _collectionContext;
  protected final DynamicContentContext  _contentContext;
  protected final String                 _id;
  protected final boolean                _isMigrated;
  protected DpsWebViewGestureListener _localGestureListener = null;
  protected IContentLifecycle _lifecycleDelegate    = null;
  protected boolean               _scaleContentToFit    = true;
  protected boolean               _useTransparentBackground = false;
  protected boolean               _userInteractionEnabled   = true;
  protected Uri                   _uri                  = null;
  /**
   * Holds a fragment to append on the next load. loadContent takes it with getAndSet(null), so
   * each anchor applies to one load only.
   */
  protected AtomicReference<String> _namedAnchor = new AtomicReference<>(null);
  /**
   * True once the view has accepted a load of the current content. While it is true, loadContent
   * neither loads again nor registers the fragment handlers again; unloadContent and
   * forceNextReload clear it.
   */
  protected boolean _hasLoadRequested = false;
  /**
   * volatile, so the value set by onPageFinished is visible to hasLoadCompleted callers on any
   * thread.
   */
  protected volatile boolean _hasLoadCompleted = false;
  /**
   * Gates the appear/disappear pair. true means the next dispatchOnAppear may fire, and each
   * dispatch flips the value, so appear and disappear alternate and repeated calls are dropped.
   */
  protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);    // Set to true/false accordingly. Do not use system web view state directly.

  /**
   * Null until postConstructInitialize runs and again after releaseWebView; most methods check it
   * before use.
   */
  protected DpsCordovaWebView _dpsCordovaWebView = null;

  @Inject
  protected SignalFactory          _signalFactory;
  @Inject
  protected BackgroundExecutor     _backgroundExecutor;
  @Inject
  protected NetworkUtils           _networkUtils;
  @Inject
  protected ThreadUtils            _threadUtils;
  @Inject
  protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

  //Fragment Signal Handlers
  private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>()
  {
    @Override
    public void onDispatch(Void data)
    {
      // Skips the resume while the activity is being recreated for a configuration change, so only
      // a real fragment start resumes the view.
      if (!_collectionContext.getActivity().isChangingConfigurations())
      {
        if (_dpsCordovaWebView != null)
          _dpsCordovaWebView.onResume();
      }
    }
  };
  private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>()
  {
    @Override
    public void onDispatch(Void data)
    {
      // Same configuration-change check as the start handler, so recreating the activity does not
      // pause the view.
      if (!_collectionContext.getActivity().isChangingConfigurations())
      {
        if (_dpsCordovaWebView != null)
          _dpsCordovaWebView.onPause();
      }
    }
  };
  private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>()
  {
    @Override
    public void onDispatch(Void data)
    {
      // Runs when the fragment's destroyed signal fires; postConstructInitialize registers this
      // handler.
      releaseWebView();
    }
  };

  //---------------------------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------------------------



  /**
   * Constructor.
   *
   * @param collectionContext related CollectionContext instance
   * @param contentContext related ContentContext instance
   * @param id a String unique id for this Web View instance
   */
  public DpsAbstractWebView(WebViewType webViewType, CollectionContext collectionContext, DynamicContentContext contentContext, String id, boolean isMigrated)
  {
    // Injection runs first so the @Inject fields, including the factory, are filled before any
    // other method uses them.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // Logs null as the name when no content context is given.
    DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", (contentContext != null ? DpsLog.getName(contentContext.getDynamicContent()) : null));
    _webViewType = webViewType;
    _collectionContext = collectionContext;
    _contentContext = contentContext;
    _id = id;
    _isMigrated = isMigrated;
  }

  public void releaseWebView()
  {
    //Release the WebView through the factory
    if (_dpsCordovaWebView != null)
    {
      // Destroy, then return the view to the factory, then null the field; after that, other
      // methods see no view and a second release does nothing.
      _dpsCordovaWebView.handleDestroy();
      _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
      _dpsCordovaWebView = null;
    }
  }

  protected void postConstructInitialize()
  {
    //Use the activity of _collectionContext to create the DpsWebViewContext
    DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
    // This object is passed for every parameter because it implements all the callback and setting
    // interfaces the context needs.
    dpsWebViewContext.config(this, this, this, this, this);

    //Ask WebViewFactory to create the DpsCordovaWebView
    //Note that we override the layoutParams so the WebView fills the whole page
    _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);
    // MATCH_PARENT in both directions so the view fills the page.
    RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    _dpsCordovaWebView.setLayoutParams(wvlp);

    //Setup gesture listener
    _localGestureListener = new DpsWebViewGestureListener(this);

    //Register on the fragment destroyed signal to release the WebView
    _collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);

    //To prevent the WebView from being drawn right away
    _lifecycleDelegate.addVisibilityBlocker(this);
  }

  @Override
  public OnGestureListener getOnGestureListener()
  {
    return _localGestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
  {
    return _localGestureListener;
  }

  @Override
  public View getView()
  {
    return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView() : null;
  }

  /**
   * Get the lifecycle delegate.
   *
   * @return lifecycle delegate
   */
  @Override
  public IContentLifecycle getLifecycleDelegate()
  {
    return _lifecycleDelegate;
  }

  /**
   * Set the WebView layer type.
   *
   * @param layerType a int indicating WebView's new layer type
   * @return true to indicate it was changed, false otherwise
   */
  @Override
  public boolean setLayerType(int layerType)
  {
    // Stays false when there is no view or for any other layer type; for example, LAYER_TYPE_NONE
    // returns false and leaves the view unchanged.
    boolean result = false;
    if (_dpsCordovaWebView != null)
    {
      //Only hardware and software layer types are applied
      if ((layerType == View.LAYER_TYPE_HARDWARE) || (layerType == View.LAYER_TYPE_SOFTWARE))
      {
        _dpsCordovaWebView.getView().setLayerType(layerType, null);
        result = true;
      }
    }

    return result;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
  {
    // Reports zero for every lifecycle state.
    return 0;
  }

  @Override
  public boolean actingVisible()
  {
    return true;
  }

  public int getVisibility()
  {
    // Reports INVISIBLE when no view exists.
    return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
  }

  /**
   * Check if user interaction is enabled.
   *
   * @return true if user interaction is enabled
   */
  public boolean isUserInteractionEnabled()
  {
    return _userInteractionEnabled;
  }

  public DpsSystemWebViewClient getWebViewClient()
  {
    return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
  }

  public void dispatchOnAppear()
  {
    // compareAndSet lets only the first call after a reset dispatch. For example, two calls in a
    // row dispatch once, and dispatchOnDisappear fires only after an appear has set the gate to
    // false.
    if (_canDispatchOnAppear.compareAndSet(true, false))
      getWebViewClient().dispatchOnAppear((DpsSystemWebView) _dpsCordovaWebView.getView());
  }

  public void dispatchOnDisappear()
  {
    if (_canDispatchOnAppear.compareAndSet(false, true))
      getWebViewClient().dispatchOnDisappear((DpsSystemWebView) _dpsCordovaWebView.getView());
  }

  public void loadUrl(String url)
  {
    if (_dpsCordovaWebView != null) _dpsCordovaWebView.loadUrl(url);
  }

  public boolean loadContent()
  {
    // Returns whether a load has been requested for the current content, and false when there is
    // no view. For example, with a resolvable _uri and a pending anchor "sec2", the URL becomes
    // the URI with "#sec2" and the anchor is cleared.
    DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

    boolean result = false;

    if (_dpsCordovaWebView == null)
    {
      result = false;
    }
    else
    {
      if (!_hasLoadRequested)
      {
        Uri uri = _uri;
        // If the URI cannot be resolved, nothing is loaded and _hasLoadRequested stays false, so a
        // later call tries again.
        if (UriUtils.isResolvableUri(uri, _networkUtils))
        {
          Uri.Builder builder = uri.buildUpon();
          // Takes and clears the pending anchor in one atomic step; encodedFragment uses the text
          // as already encoded.
          builder.encodedFragment(_namedAnchor.getAndSet(null));
          uri = builder.build();
          String url = uri.toString();
          DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
          // The view's return value decides whether the load counts as requested.
          _hasLoadRequested = _dpsCordovaWebView.loadContent(url);
        }

        // While content is loaded, fragment stop and start pause and resume the view;
        // unloadContent removes these handlers.
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
      }

      // Lifts the blocker added by postConstructInitialize or unloadContent, even when no load was
      // requested.
      makeVisible();
      result = _hasLoadRequested;
    }

    return result;
  }

  public void reloadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
    // Clearing the flags first makes loadContent issue a fresh load instead of returning early.
    forceNextReload();
    loadContent();
  }

  public void forceNextReload()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
    _hasLoadRequested = false;
    _hasLoadCompleted = false;
    _canDispatchOnAppear.set(true);
    // Ready state goes back to NONE; onPageFinished raises it to FULL when the next page finishes.
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
  }

  public void unloadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);

    // The blocker added here stays until the next loadContent calls makeVisible.
    if (_dpsCordovaWebView != null)
    {
      // Add visibility blocker when the content is unloaded (leaving web view, unless has been reloaded)
      _lifecycleDelegate.addVisibilityBlocker(this);
      _dpsCordovaWebView.unloadContent();
    }

    // Flags are reset even when there is no view, so a later load always starts fresh.
    _hasLoadRequested = false;
    _hasLoadCompleted = false;
    _canDispatchOnAppear.set(true);
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

    // Once unloaded, fragment start and stop no longer resume or pause the view.
    _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
    _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
  }

  public void addScrollListener(ScrollListener listener)
  {
    if (_dpsCordovaWebView != null) _dpsCordovaWebView.addScrollListener(listener);
  }

  public void removeScrollListener(ScrollListener listener)
  {
    if (_dpsCordovaWebView != null) _dpsCordovaWebView.removeScrollListener(listener);
  }

  @Override
  public void onPageFinished()
  {
    // FULL is set on every page finish, not only the first; delegates that also implement
    // IHtmlLifecycle are told as well.
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    if (_lifecycleDelegate instanceof IHtmlLifecycle)
    {
      ((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
    }

    // Stays true until unloadContent or forceNextReload clears it.
    if (!_hasLoadCompleted)
    {
      _hasLoadCompleted = true;
    }
  }

  public boolean hasLoadCompleted()
  {
    return _hasLoadCompleted;
  }

  public void scrollTo(int x, int y)
  {
    if (_dpsCordovaWebView != null) _dpsCordovaWebView.getView().scrollTo(x, y);
  }

  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt)
  {
  }

  @Override
  public boolean rejectOnTouchEvent(MotionEvent event)
  {
    return false;
  }

  @Override
  public CollectionContext getCollectionContext()
  {
    return _collectionContext;
  }

  @Override
  public DynamicContentContext getContentContext()
  {
    return _contentContext;
  }

  @Override
  public ContentElement getContentElement()
  {
    return _contentContext == null ? null : _contentContext.getDynamicContent();
  }

  @Override
  public String getWebViewId()
  {
    return _id;
  }

  @Override
  public WebViewType getWebViewType()
  {
    return _webViewType;
  }

  @Override
  public boolean isMigrated()
  {
    return _isMigrated;
  }

  @Override
  public boolean scaleContentToFit()
  {
    return _scaleContentToFit;
  }

  @Override
  public boolean useTransparentBackground()
  {
    return _useTransparentBackground;
  }

  @Override
  public boolean userInteractionEnabled()
  {
    return _userInteractionEnabled;
  }

  /**
   * Allows the WebView to become visible.
   */
  void makeVisible()
  {
    // Package-private; loadContent calls it after every load attempt while a view exists.
    _lifecycleDelegate.removeVisibilityBlocker(this);
  }
}
