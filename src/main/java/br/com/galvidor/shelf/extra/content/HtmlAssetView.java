package br.com.galvidor.shelf.extra.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionDrawerLayout;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ArticleScrollPosition;
import br.com.galvidor.shelf.extra.model.ScrollPosition;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;
import br.com.galvidor.shelf.extra.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * WebView for an HTML article asset. On construction it either keeps the named anchor to navigate
 * to, or restores the scroll position saved for this collection element.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {

  @Inject
  ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

  @Inject
  ThreadUtils _threadUtils;

  private final LoadPriority.ContentType _contentType;
  private boolean _forceRejectGesture = false;

  public HtmlAssetView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri,
            LoadPriority.ContentType contentType, String namedAnchor, SignalFactory signalFactory, boolean isMigrated) {
    super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", isMigrated);

    // This check runs after super() because Java requires the super call first. A null uri fails
    // construction with IllegalArgumentException.
    if (uri == null) {
      throw new IllegalArgumentException("Uri is null");
    }
    _contentType = contentType;

    // Save anchor
    _namedAnchor.set(namedAnchor);

    _uri = uri;
    _scaleContentToFit = true;
    _useTransparentBackground = false;
    _userInteractionEnabled = true;
    // Both injected fields are used here, so they must already be set when this line runs.
    _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory, _threadUtils);

    // Called only after every field above is assigned, so initialization sees the final uri, flags
    // and lifecycle delegate.
    postConstructInitialize();

    // set the accessibility description for screen reader software (for visually impaired users)
    getView().setContentDescription(_contentContext.getDynamicContent().getTitle());

    // A named anchor takes precedence over the saved position; both are never applied together.
    if (_namedAnchor.get() == null) {
      // if no named anchor, scroll to last saved position
      scrollToLastSavedPosition();
    }
  }

  /**
   * Navigates to the Named Anchor specified.
   * <p>
   * Must be called on the main/ui thread.
   */
  @SuppressLint("NewApi")
  public void navToNamedAnchor(String anchor) {
    // Throws CalledFromWrongThreadException off the main thread instead of posting the work.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must be called on main/ui thread");
    }

    String url = "window.location.hash=\"" + anchor + "\";";

    // Before KitKat the hash is set by loading a javascript: URL. From KitKat on, the anchor is
    // stored and the content reloaded, so the new load goes to it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      loadUrl("javascript:" + url);
    } else {
      _namedAnchor.set(anchor);
      reloadContent();
    }
  }

  /*
   * OVERRIDDEN METHODS
   */

  @Override
  public void onScrollChanged(int newX, int newY, int oldX, int oldY) {
    // Calls that do not move the view are ignored, so they do not rewrite the saved position.
    boolean raiseChange = newX != oldX || newY != oldY;

    // Only save the position once loading was requested and the view is set up
    if (!raiseChange || !_hasLoadRequested
        || _contentContext == null
        || _dpsCordovaWebView == null) {
      return;
    }

    // Divides by the current scale to store an unscaled offset. For example, newY 300 at scale 1.5
    // saves 200, together with the initial scale factor.
    float realScrollY = (float) newY / getWebViewClient().getScaleFactor();
    ScrollPosition scrollPosition = new ArticleScrollPosition(
        (int) realScrollY, getWebViewClient().getInitialScaleFactor());
    _contentContext.getCollectionElement().setScrollPosition(scrollPosition,
        new NavigationController.ScrollDescriptor(this, false), false);

    DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)",
            newY, scrollPosition);
  }

  /**
   * Give an observer the opportunity to reject the motion event.
   * <p>
   *
   * @return true if gesture detection should be disabled for this event
   */
  @Override
  public boolean rejectOnTouchEvent(MotionEvent event) {
    // Only reset state on down event.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // If starting event is on left side of screen, reject
      _forceRejectGesture = (event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD);
    }

    // The decision made on ACTION_DOWN holds for every later event of the same gesture until the
    // next down.
    return _forceRejectGesture;
  }

  /*
   * SCROLLING LOGIC
   */

  /**
   * Scrolls to last saved position
   */
    public void scrollToLastSavedPosition() {
        // Get the saved scroll position
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        // Null means nothing was saved, and the view is not scrolled.
        if (scrollPosition != null) {
            // A percentage position needs the article's "scrollHeight" DOM attribute before we can proceed.
            if (scrollPosition.isPercentage()) {
                WebView webView = (WebView) getView();
                // The result arrives later on a callback and is the script result as a string; the
                // scroll happens only then.
                webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String stateJson) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s",
                            stateJson, _contentContext.getDynamicContent().getName());

                        // calculate absolute coord based on percentage
                        Integer scrollHeight = Integer.parseInt(stateJson);
                        // A height of 0 leaves the saved position as a percentage and nothing is
                        // applied.
                        if (scrollHeight > 0) {
                            // The fraction offset is a percent. For example, 25 with a
                            // scrollHeight of 4000 gives 1000 px.
                            double ratio = scrollPosition.getFractionOffset() / 100.0;
                            int pixelOffset = (int) Math.round(scrollHeight * ratio);

                            // The percentage is replaced by a pixel position, so the call below
                            // takes the pixel branch and does not recurse again.
                            ArticleScrollPosition articleScrollPos
                                    = new ArticleScrollPosition(pixelOffset, getWebViewClient().getScaleFactor());
                            NavigationController.ScrollDescriptor scrollDescriptor
                                    = new NavigationController.ScrollDescriptor(HtmlAssetView.this, false);

                            _contentContext.getCollectionElement().setScrollPosition(
                                    articleScrollPos, scrollDescriptor, false);

                            // Once the scroll position is set, we call this method again to apply the position.
                            scrollToLastSavedPosition();
                        }
                    }
                });
            } else {

                // Determine the saved scroll Y
                int scrollY = scrollPosition.getPixelOffset();
                float scaleFactor = scrollPosition.getScaleFactor();
                // If scaleFactor is NAN use 1.0 const
                if (Float.isNaN(scaleFactor)) {
                    // Casting NaN to int gives 0, so without this the view would jump to the top.
                    scaleFactor = 1.0f;
                }
                // This reverses the division in onScrollChanged. For example, 200 saved at scale
                // 1.5 scrolls to 300.
                scrollY = (int) (scrollY * scaleFactor);
                DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s",
                    scrollY, scaleFactor, scrollPosition.getPixelOffset());
                scrollTo(0, scrollY);
            }
        }
    }
}
