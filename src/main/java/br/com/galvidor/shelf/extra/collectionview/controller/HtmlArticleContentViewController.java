/*
 * Shows one HTML article inside a collection and reports its views and scrolls to analytics. The
 * constructor injects dependencies, works out the article's HTML URI, registers three signal
 * handlers and tracks a view at once if the article has focus. The web view is created lazily in
 * setContentLifecycle on the first state other than EXIT_FAR and placed in a container that
 * stretches it to fill. unloadController tears it down again. The readiness, scroll-position and
 * named-anchor handlers act on the web view only while it exists. Focus changes arriving through
 * setDistanceFromFocusArticle drive tracking and background persisting of the collection element.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.ContentFactory;
import br.com.galvidor.shelf.extra.content.HtmlAssetView;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.ChangeSignalMessage;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;

import java.util.List;

import javax.inject.Inject;

public class HtmlArticleContentViewController extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener {
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject ContentFactory _contentFactory;

	/**
	 * Zero means this article is the focused one; the constructor always overwrites this starting
	 * value.
	 */
	protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

	private HtmlAssetView _webView = null;
	private final HtmlAssetViewContainer _webViewContainer;
	private final DynamicContentContext _contentContext;
	private final Uri _webViewUri;
	private final CollectionEvents _collectionEvents;
	private final ArticleEvents _articleEvents;
	private final Signal.Handler<Void> _fragmentStartedHandler;

	public HtmlArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, int distanceFromFocusArticle,
	                                        SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
		super(collectionContext, signalFactory);
		// Injection has to run first, because the URI lookup below reads _articleViewUtils, which
		// stays null until then.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_contentContext = contentContext;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
		_webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;

		// When the fragment starts again while this article has focus, its open and view are
		// tracked once more.
		_fragmentStartedHandler = new Signal.Handler<Void>() {
			@Override public void onDispatch(Void data) {
				if (_distanceFromFocusArticle == 0)
					onFocus();
			}
		};
		// Each of these three registrations is undone in unloadController.
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
		_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
		_contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

		if (_distanceFromFocusArticle == 0)
			onFocus();
	}

	@Override
	public View getView() {
		return _webViewContainer;
	}

	@Override public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
		super.setMaxDimensions(maxDimensions, viewableElementIndex);

		// Jupiter HTML articles fill their parent. Other articles keep their own aspect ratio and
		// are scaled to fit inside maxDimensions; a null maxDimensions leaves the layout
		// unchanged.
		if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent()))
			_webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		else {
			if (maxDimensions != null) {
				// The cast assumes the dynamic content is an Article. The smaller of the two
				// scales is used so both sides fit: with a maximum of 1000x1000 and an article of
				// 500x800, the scales are 2.0 and 1.25, so 1.25 gives a 625x1000 container.
				Dimension articleDimensions = ((Article)_contentContext.getDynamicContent()).getDimensions();
				float widthScale = (float) maxDimensions.width / articleDimensions.width;
				float heightScale = (float) maxDimensions.height / articleDimensions.height;
				float scale = Math.min(widthScale, heightScale);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (articleDimensions.width * scale), (int) (articleDimensions.height * scale));
				_webViewContainer.setLayoutParams(params);
			}
		}
	}

	@Override public void unloadController() {
		// The collection element is persisted in the background even when no web view was ever
		// created.
		_contentContext.getCollectionElement().backgroundPersist();
		// Teardown order: stop listening for scrolls, tell the content it has left far range,
		// release the web view, then empty the container, so getView keeps returning a valid but
		// empty view.
		if (_webView != null) {
			_webView.removeScrollListener(this);
			_webView.getLifecycleDelegate().onExitFar();
			_webView.releaseWebView();
			_webView = null;
			_webViewContainer.removeAllViews();
		}
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		_contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
		_contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	@Override
	public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		// Leaving focus (from 0 to any other distance) persists the collection element. Arriving
		// at focus from another distance tracks it through onFocus. A repeated 0 does neither, so
		// the same view is not tracked twice.
		if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0)
			_contentContext.getCollectionElement().backgroundPersist();
		else if (_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0) {
			onFocus();
		}
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
	}

	@Override public void setImmediateVisibility(boolean immediateVisibility) {
	}

	@Override public void setFragmentAdded(boolean isFragmentAdded) {
		// This check runs before the super call, so _isFragmentAdded still holds the old value.
		// Disappear is sent only when the fragment goes from added to removed while the user sees
		// a fully loaded web view.
		if (_isFragmentAdded && !isFragmentAdded && _visibleToUser && _webView != null && _webView.hasLoadCompleted())
			_webView.dispatchOnDisappear();
		super.setFragmentAdded(isFragmentAdded);
	}

	private void onFocus() {
		// The collection open is tracked only when a parent collection element exists; the article
		// view is tracked every time.
		CollectionElement parentCE = _collectionContext.getCollectionElement();
		if (parentCE != null) {
			_collectionEvents.trackOpen(parentCE, _collectionContext);
		}
		_articleEvents.trackView(_contentContext.getCollectionElement());
	}

	@Override public void onLifecycleUpdateStarting() {
	}

	@Override public boolean addMemoryEstimate(WindowLocation windowLocation) {
		return true;
	}

	@Override public void updateWindowSize(WindowSize maxWindowSize) {
		maxWindowSize.consumeCenterLocation();
	}

	@Override public void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
		// EXIT_FAR fully unloads the controller, and the next state of any other kind rebuilds the
		// web view from scratch.
		if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
			unloadController();
			// The controller stays alive after EXIT_FAR, so its signal handlers are registered again.
			_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
			_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
			_contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
		} else {
			if (_webView == null) {
				_webView = _contentFactory.getContentForHtmlUri(_collectionContext, _contentContext, _webViewUri, ((Article)_contentContext.getDynamicContent()).isMigrated());
				// The cast assumes the content's view is a DpsSystemWebView. With caching off,
				// clearCache(true) also removes disk-cached files, so the article is fetched
				// fresh.
				if (!_contentContext.isWebViewCachingEnabled()) {
					DpsSystemWebView systemWebView = (DpsSystemWebView)_webView.getView();
					if (systemWebView != null)
						systemWebView.clearCache(true);
				}
				_webView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				_webView.addScrollListener(this);
				_webViewContainer.addView(_webView.getView());
				// The ready handler is added for later updates and also called once right away, in
				// case the content already reports FULL readiness.
				_webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
				_readyHandler.onDispatch(_webView);
			}

			// Each state is forwarded to the content's lifecycle delegate; NEAR and FAR pass 0 as
			// their first argument.
			switch (state) {
				case IN_VIEW:
					_webView.getLifecycleDelegate().onInView();
					break;
				case NEAR:
					_webView.getLifecycleDelegate().onNear(0, windowLocation);
					break;
				case FAR:
					_webView.getLifecycleDelegate().onFar(0, windowLocation);
					break;
				case OUTSIDE:
					_webView.getLifecycleDelegate().onOutside();
					break;
				default:
					// Reached only for states other than the four handled here, since EXIT_FAR
					// takes the branch above.
					throw new IllegalStateException("Unhandled lifecycle state: " + state);
			}
		}
	}

	@Override public void setContentScaleToDefault() {
	}

	/**
	 * Only FULL readiness marks the controller ready to display and restores the saved scroll
	 * position; other ready states are ignored.
	 */
	private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
		@Override public void onDispatch(IContent data) {
			if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
				setReadyToDisplay(true);
				_webView.scrollToLastSavedPosition();
			}
		}
	};
	/**
	 * Reacts only to scrollPosition changes. It skips a change whose origin descriptor names this
	 * web view as its caller, so a scroll the web view reported itself is not played back into it.
	 */
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
		@Override public void onDispatch(List<PropertyChange<CollectionElement>> data) {
			for (PropertyChange<CollectionElement> change : data) {
				if ("scrollPosition".equals(change.getPropertyName())) {
					NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
					if (_webView != null && desc.caller != _webView) {
						_webView.scrollToLastSavedPosition();
					}
				}
			}
		}
	};

	/**
	 * Only vertical scroll ends are tracked; other directions are ignored.
	 */
	@Override public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
		if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) {
			_articleEvents.trackScroll(_contentContext.getCollectionElement());
		}
	}

	/**
	 * Holds the web view; getView returns this container even before the web view exists or after
	 * it is released.
	 */
	private static class HtmlAssetViewContainer extends ViewGroup {
		public HtmlAssetViewContainer(Activity activity) {
			super(activity);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// The container always takes the full size offered by the specs, whatever its children
			// measure.
			setMeasuredDimension(width, height);

			// children can grow up to the container's size
			for (int i=0; i<getChildCount(); ++i) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			}
		}

		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = getWidth();
			int height = getHeight();

			// if view is not gone, fill the container
			for (int i=0; i<getChildCount(); ++i) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE)
					child.layout(0, 0, width, height);
			}
		}
	}

	/**
	 * The anchor is read with getAndResetNamedAnchor, so it is used up once navigated to. Changes
	 * that arrive while no web view exists are dropped.
	 */
	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<String> data) {
			Object sender = data.getSender();
			if (sender instanceof Article && _webView != null) {
				String namedAnchor = ((Article) sender).getAndResetNamedAnchor();
				_webView.navToNamedAnchor(namedAnchor);
			}
		}
	};
}
