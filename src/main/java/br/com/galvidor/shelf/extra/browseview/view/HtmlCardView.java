/*
 * Shows an HTML dynamic banner inside a browse grid card by hosting a web view, and downloads the
 * banner first when it is not yet usable. setCard binds the card and its banner and registers
 * purge blockers. onAttachedToWindow either shows the banner at once or queues a download whose
 * completion retries on the UI thread. Web views are shared through the BrowseView cache keyed by
 * card, so one web view can move between HtmlCardView instances. Size and margins come from the
 * distilled template, and measuring waits for distillation to finish before it uses fixed
 * dimensions.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.operation.OperationTaskType;
import br.com.galvidor.shelf.extra.operation.download.DynamicBannerDownloadOperationCreator;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.ViewUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

public class HtmlCardView extends CardView implements HasOnGestureListener {
    @Inject ViewUtils _viewUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject OperationFactory _operationFactory;
    @Inject OperationManager _operationManager;
    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject PurgeManager _purgeManager;

    /**
     * Owner of the web view cache; set once in the constructor and read by addWebView.
     */
    private BrowseView _browseView = null;

    private DynamicBanner _dynamicBanner = null;
    private CollectionElement _collectionElement = null;
    private DpsAbstractWebView _webView;
    /**
     * Last requested focus state. It is kept even when there is no web view, so addWebView can
     * apply it once one is added.
     */
    private boolean _isOnFocus = false;
    private OnGestureListener _gestureListener;
    /**
     * Non-null only from a download request in onAttachedToWindow until onDetachedFromWindow,
     * where it is the key for cancelling that request.
     */
    private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;
    /**
     * Shared resources of the current banner as returned by SharedResourceUtils. setCard walks
     * this list to release the previous banner's purge blockers.
     */
    private List<SharedResource> _sharedResources = null;

    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // post defers the relayout onto this view's message queue instead of calling
            // requestLayout inside the signal dispatch.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    public HtmlCardView(BrowseView browseView) {
        super(browseView.getContext());

        _browseView = browseView;
        // Inject member variables
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // MATCH_PARENT is only a starting value; updateTemplateProperties later reuses these
        // RecyclerView params and changes just their margins.
        setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT));

        this._gestureListener = new OnGestureListener.SimpleOnGestureListener();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout is not called. Only the web view is positioned, at the template's
        // metadata group bounds; with no initialized template or no web view, nothing is laid out.
        if(_distilledTemplate.initialized && _webView != null) {
            _webView.getView().layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top,
                    _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(_distilledTemplate.initialized) {
            updateTemplateProperties();

            // The template size overrides whatever the parent offers. For a 300 by 200 pixel
            // template both specs become EXACTLY, so the card measures 300 by 200 whatever specs
            // the grid passes in.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY)
            );
        } else {
            // Until distillation finishes the parent's specs are used. The handler fires once on
            // completion and posts a relayout, so the next pass picks up the template size.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Set the template whose margins and background color are applied to this card.
     * If the template is the same as the previously set template, no changes are made.
     */
    @Override
    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        // Identity comparison, so a distinct template object with equal values still triggers an
        // update.
        if(distilledTemplate != _distilledTemplate)   {
            _distilledTemplate = distilledTemplate;
            updateTemplateProperties();
        }
    }

    private void updateTemplateProperties() {
        // Nothing is applied before distillation; onMeasure calls this again once the template is
        // initialized.
        if(_distilledTemplate.initialized) {
            // Set margins to position the card relative to the grid
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
            // The cast assumes the current layout params are still RecyclerView params, as set in
            // the constructor.
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);

            // Set the background color
            setBackgroundColor(_distilledTemplate.backgroundColor);
        }
    }

    @Override
    public void setCard(Card card) {
        // Captured before super.setCard so the old banner can be compared with the new one below.
        DynamicBanner previousDynamicBanner = this._dynamicBanner;
        super.setCard(card);
        if(card != null) {
            this._dynamicBanner = (DynamicBanner) card.getContentElement();
            this._collectionElement = card.getCollectionElement();
            // Keeps the banner from being purged while this view holds it; the matching unregister
            // happens when a different banner replaces it.
            this._purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
        } else {
            this._dynamicBanner = null;
            this._collectionElement = null;
        }
        // The web view is only detached here, not destroyed: it stays in the BrowseView cache and
        // addWebView picks it up again for its card.
        if(_webView != null) {
            removeAllViews();
            _webView = null;
        }
        // Blockers are released only when the banner actually changes, so setting the same card
        // again keeps them. _sharedResources still holds the old banner's list here, because
        // showDynamicBannerIfInstalled has not yet run for the new one.
        if(previousDynamicBanner != null && previousDynamicBanner != this._dynamicBanner) {
            // Remove any purge blockers from the old dynamicbanner and its shared resources
            this._purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
            if(_sharedResources != null) {
                for(SharedResource sharedResource : _sharedResources) {
                    this._purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
                }
            }
        }
    }

    public void setOnFocus(boolean onFocus) {
        // Only a change in focus is forwarded, and only when a web view exists; repeated calls
        // with the same value are ignored.
        if(_isOnFocus != onFocus && _webView != null) {
            if (onFocus) {
                _webView.getLifecycleDelegate().onInView();
            } else {
                _webView.getLifecycleDelegate().onExitInView();
            }
        }
        _isOnFocus = onFocus;
    }

    /**
     * Needs _card, _dynamicBanner and _sharedResources to be set, which
     * showDynamicBannerIfInstalled ensures before calling this.
     */
    private void addWebView() {
        Uri contentUri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

        // Check the BrowseView's cache of webviews to see if this content already has a webview
        // associated to it
        _webView = _browseView.getCachedWebview(_card);
        if(_webView == null) {
            // Create a new webview
            DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, (DynamicContent) _card.getContentElement(), _sharedResources);
            _webView = new HtmlCardWebView(_collectionContext, contentContext, contentUri);
            _browseView.addCachedWebview(_card, (HtmlCardWebView)_webView);
        } else {
            // Remove the previous webview from its parent so that it can be added to another card view
            ViewParent parent = _webView.getView().getParent();
            // An Android view can have only one parent, so a reused web view must be removed from
            // the card view that held it before it is added here. Parents of other types are left
            // alone.
            if(parent instanceof HtmlCardView) {
                ((HtmlCardView) parent).removeAllViews();
            }
        }

        View webViewView = _webView.getView();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewView.setLayoutParams(lp);

        _viewUtils.addView(this, webViewView);
        // loadContent runs for both new and reused web views.
        _webView.loadContent();
        // Applies focus that was set before the web view existed, since setOnFocus skips the
        // lifecycle call when there is no web view.
        if(_isOnFocus) {
            _webView.getLifecycleDelegate().onInView();
        }
    }

    /**
     * Shows the dynamic banner if it is installed, otherwise requests its download and shows it
     * once the download completes
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!showDynamicBannerIfInstalled()) {
            // Requires setCard to have been called with a non-null card before attachment, since
            // _collectionElement is dereferenced on this path.
            _dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(_collectionElement.getCollection(), _collectionElement, _dynamicBanner, new Signal.Handler<Operation>() {
                @Override
                public void onDispatch(Operation data) {
                    // Views may only be added on the UI thread, so the retry runs there. If the
                    // view was detached in the meantime, showDynamicBannerIfInstalled returns
                    // false and adds nothing.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDynamicBannerIfInstalled();
                            // onDownloadComplete runs even when the retry shows nothing.
                            onDownloadComplete();
                        }
                    });
                }
            }, _operationFactory);
            // The same creator object is what onDetachedFromWindow later passes to cancel this
            // request.
            _operationManager.requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
        } else {
            onDownloadComplete();
        }
    }

    /**
     * Returns true when the banner can be shown, whether or not a web view was just added. False
     * sends onAttachedToWindow down the download path.
     */
    private boolean showDynamicBannerIfInstalled() {
        boolean result = false;

        if (_card != null) {
            DynamicBanner dynamicBanner = (DynamicBanner) _card.getContentElement();

            // All four checks must pass: attached, installed, parsed, and no manifest update
            // needed. If any check fails, _sharedResources is left unchanged.
            if( _viewUtils.isAttachedToWindow(this)
                    && dynamicBanner.isInstalled()
                    && dynamicBanner.isParsed()
                    && !_sharedResourceUtils.shouldUpdateManifestJson(dynamicBanner) ) {
                ManifestJsonDescriptor manifest = dynamicBanner.getManifestJson();
                _sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifest, this, _networkUtils.isOnline(), _purgeManager);
                // The banner counts as shown only when the shared resource list is non-null.
                if (_sharedResources != null) {
                    // An existing web view is kept, so repeated calls never add a second one.
                    if (_webView == null) {
                        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Showing dynamic banner: %s", _dynamicBanner.getName());
                        addWebView();
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
        // Clearing the field makes the next attach create a fresh download request.
        _dynamicBannerOperationCreator = null;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
