/*
 * Base controller for one element's view inside a collection. The owner pushes layout slot, focus
 * distance and visibility into it; whenever the distance becomes zero, the HUD controller receives
 * this element's focus content. It also manages overlays that it adds onto the subclass's
 * EntityView: a splash screen, a paywall and an update pill. Subclasses report progress through
 * onFinishedDownloading and onFinishedLoading, which dispatch signals. Version-change handlers
 * drive updateUpdatePill, which either applies the update and restarts CollectionActivity or shows
 * or hides the pill on the UI thread.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.browseview.view.UpdatePill;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.paywall.PaywallView;
import br.com.galvidor.shelf.extra.collectionview.view.EntityView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicSizedImageHref;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public abstract class AbstractEntityViewController {

	// A reference to the containing collection.
	protected final CollectionContext _collectionContext;

	// Injected.
	@Inject
	AuthenticationModel _authenticationModel;
	/**
	 * Both injected fields are filled by the members injector after construction, so they are
	 * still null while the constructor runs.
	 */
	@Inject
	PreferencesService _preferencesService;
	protected final ViewFactory _viewFactory;
	protected final BackgroundExecutor _backgroundExecutor;
	protected final ThreadUtils _threadUtils;
	protected final DeviceUtils _deviceUtils;

	// The relevant models.
	protected final CollectionElement _collectionElement;
	/**
	 * May be null; the finish-logging methods print null in that case.
	 */
	private ContentElement _contentElement = null;

	// The maximum amount out of the current size allocated to this object.
	private WindowSize _windowSize = new WindowSize();

	// The increased size of the object if it needs to prepare or has flattened a view.
	protected Dimension _maxDimension = null;

	// Whether or not we're visible.
	private boolean _isVisible = false;
	/**
	 * Volatile, so a thread other than the one calling unloadController sees the flag.
	 */
	protected volatile boolean _isDestroyed = false;
	/**
	 * Defaults to true, so a focused element updates the HUD unless the owner reports that the
	 * fragment is not added.
	 */
	protected boolean _isFragmentAdded = true;

	// Where this controller's view is in the collection.
	private int _distanceFromFocusElement = Integer.MAX_VALUE;
	/**
	 * A distance of Integer.MAX_VALUE means far from focus, and unloadController restores it; an
	 * index of -1 means no slot has been assigned.
	 */
	private int _viewableElementIndex = -1;

	// For SplashScreen and paywalling.
	private SplashScreenView _splashScreenView = null;
	/**
	 * Ensures the splash title and thumbnail are set at most once per controller.
	 */
	private boolean _splashScreenMetadataShown = false;
	private PaywallView _paywallView = null;

	// For updates.
	protected UpdatePill _updatePill = null;
	/**
	 * Records the requested pill state before the UI-thread post, so repeated calls don't queue
	 * duplicate shows or hides.
	 */
	protected boolean _isUpdatePillShown = false;

	// Content download bandwidth control.
	protected volatile boolean _preventContentLoading = false;

	// Signals.
	private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
	private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;

	public AbstractEntityViewController(CollectionContext context, CollectionElement element, ContentElement content,
	                                    int distanceFromFocus, int viewableElementIndex, boolean preventContentLoading, ViewFactory viewFactory,
	                                    BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory signalFactory) {

		// Context must not be null.
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		_collectionContext = context;

		// Set up some variables.
		_distanceFromFocusElement = distanceFromFocus;
		_viewableElementIndex = viewableElementIndex;
		_preventContentLoading = preventContentLoading;

		_viewFactory = viewFactory;
		_backgroundExecutor = backgroundExecutor;
		_threadUtils = threadUtils;
		_deviceUtils = deviceUtils;

		_collectionElement = element;

		_finishedDownloadingSignal = signalFactory.createSignal();
		// The setContentElement call below needs the context and distance already stored, because
		// isFocused reads both. Since _contentElement starts null, any non-null content counts as
		// new.
		_finishedLoadingSignal = signalFactory.createSignal();

		// Set the content.
		setContentElement(content);
	}

	/**
	 * Rebuilds the layout only when a non-null dimension differs by equals or the slot changes.
	 * The left margin is width × index, which places views side by side; for example, width 1080
	 * at index 2 gives a margin of 2160. Null dimensions still update the index.
	 */
	void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
		if (maxDimensions != null && (!maxDimensions.equals(_maxDimension) || _viewableElementIndex != viewableElementIndex)) {
			_maxDimension = maxDimensions;
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
			p.leftMargin = _maxDimension.width * viewableElementIndex;
			getView().setLayoutParams(p);
		}

		// Stored only after the layout check, because that check compares against the old index.
		if (_viewableElementIndex != viewableElementIndex) {
			_viewableElementIndex = viewableElementIndex;
		}
	}

	/**
	 * Visibility is always taken. The HUD is told only when the distance actually changes to zero
	 * and the fragment is added.
	 */
	void setDistanceFromFocusCollectionElement(int distanceFromFocus, boolean visibleToUser) {

		// Update visibility.
		_isVisible = visibleToUser;

		// Avoid any duplicated calls to HUD view controller.
		if (distanceFromFocus != _distanceFromFocusElement) {
			_distanceFromFocusElement = distanceFromFocus;

			// Update the HUD focus content when this element becomes the focused one.
			if (_distanceFromFocusElement == 0 && _isFragmentAdded) {
				_collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
			}
		}
	}

	public void setFragmentAdded(boolean isFragmentAdded) {
		_isFragmentAdded = isFragmentAdded;
	}

    /* +++ View Related +++ */

	abstract boolean hasFinishedDownloading();

	abstract boolean hasFinishedLoading();

	/**
	 * The change test compares references, so an equal but distinct element still counts as new.
	 */
	protected void setContentElement(ContentElement element) {

		// Only works when we have a new element.
		if (_contentElement != element) {

			// Set the element.
			_contentElement = element;

			// Only set focus content if we're focused.
			if (isFocused()) {
				_collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
			}
		}
	}

	/**
	 * No-op default hook; the owner can call it on any controller.
	 */
	void setArticleScaleToDefault() {

	}

	void updateFlattenedArticlePosition(int distanceToMiddleElement) {

	}

	/**
	 * Changes only visibility and leaves the focus distance and the HUD untouched.
	 */
	void setImmediateVisibility(boolean visibleToUser) {
		_isVisible = visibleToUser;
	}

	public abstract EntityView getView();

    /* --- LIFECYCLE METHODS --- */

	abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

	/**
	 * A second call throws. Resetting the distance makes isFocused false afterwards.
	 */
	public void unloadController() {
		if (!_isDestroyed) {

			// Done.
			_isDestroyed = true;
			_distanceFromFocusElement = Integer.MAX_VALUE;
			_isVisible = false;
		}
		else {
			throw new IllegalStateException("Controller is already destroyed. Should not be destroyed twice.");
		}
	}

    /* +++ UTILITY METHODS +++ */

	WindowSize getWindowSize() {
		// Returns the live field rather than a copy.
		return _windowSize;
	}

	int getViewableElementIndex() {
		return _viewableElementIndex;
	}

	protected boolean isVisible() {
		return _isVisible;
	}

	protected boolean isFocused() {
		// Requires zero distance and the owning fragment being the same object as the activity's
		// focus fragment.
		return _distanceFromFocusElement == 0 && _collectionContext.getFragment() == _collectionContext.getActivity().getFocusCollectionFragment();
	}

	void updateWindowSize(WindowSize maxSize) {
		// The default takes one vertical slice from the caller's size object, changing it in
		// place; _windowSize is not touched.
		maxSize.consumeVerticalSlice();
	}

	void onLifecycleUpdateStarting() {

	}

	boolean addMemoryEstimate(WindowLocation location) {
		// The default ignores the location and always accepts.
		return true;
	}

	void setPreventContentLoading(boolean preventContentLoading) {
		_preventContentLoading = preventContentLoading;
	}

	/**
	 * Final, so subclasses cannot skip the dispatch. The signal carries this controller.
	 */
	protected final void onFinishedDownloading() {
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", _contentElement == null ? null : _contentElement.getName());
		_finishedDownloadingSignal.dispatch(this);
	}

	protected final void onFinishedLoading() {
		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", _contentElement == null ? null : _contentElement.getName());
		_finishedLoadingSignal.dispatch(this);
	}

	/**
	 * Only the loading signal is exposed; the downloading signal is dispatched but not handed out
	 * here.
	 */
	Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
		return _finishedLoadingSignal;
	}

    /* +++ SPLASH SCREEN & PAYWALL STUFF +++ */

	protected String getSplashScreenTitle() {
		// These getters return null by default. getBackgroundUrl falls back to the thumbnail.
		return null;
	}

	protected String getPaywallTitle() {
		return null;
	}

	protected String getAuthor() {
		return null;
	}

	protected DynamicSizedImageHref getThumbnailUrl() {
		return null;
	}

	protected DynamicSizedImageHref getBackgroundUrl() {
		return getThumbnailUrl();
	}

	/**
	 * The view is created once and inserted at the paywall's index, which keeps the paywall above
	 * it; for example, a paywall at index 3 moves to 4. With no paywall, -1 appends it. Later
	 * calls only make it visible. Title and image are set only on the first call with download
	 * true, and that call reads _contentElement.
	 */
	protected void showSplashScreen(boolean download) {

		// Create view if necessary.
		if (_splashScreenView == null) {
			_splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), getView());

			// Display the splash screen below the paywall, if there is one.
			getView().addView(_splashScreenView, _paywallView == null ? -1 : getView().indexOfChild(_paywallView));
		}
		else {
			_splashScreenView.setVisibility(View.VISIBLE);
		}

		// Update values for the splash screen.
		if (download && !_splashScreenMetadataShown) {
			_splashScreenMetadataShown = true;

			_splashScreenView.setTitle(getSplashScreenTitle());
			_splashScreenView.setImageViewUrl(_contentElement.getSelfHref(), getThumbnailUrl());
		}
	}

	protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
		// Acts only on a shown splash screen. It animates only when the controller is visible and
		// the view is attached; otherwise it is set GONE at once.
		if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {

			if (_isVisible && _splashScreenView.isAttachedToWindow()) {
				_splashScreenView.animate(animationType);
			}
			else {
				_splashScreenView.setVisibility(View.GONE);
			}
		}
	}

	protected SplashScreenView getSplashScreenView() {
		return _splashScreenView;
	}

	/**
	 * On first creation the texts are set and the paywall is appended on top. When visible, it
	 * fades in and then fades the splash screen out; when not visible, the splash screen is hidden
	 * at once. Later calls only make it visible again. Every call refreshes the authentication
	 * state and marks the element as paywalled, a flag held by the element rather than the view.
	 */
	protected void showPaywall() {

		// Generate a paywall if necessary.
		if (_paywallView == null) {
			_paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), getView(), _collectionElement.getCollection(), _collectionElement.getContentElement());

			// Set text fields.
			_paywallView.setTitle(getPaywallTitle());
			_paywallView.setAuthor(getAuthor());
			_paywallView.setImageViewUrl(_contentElement.getSelfHref(), getBackgroundUrl());

			// Add the paywall to this view, and hide the splash screen if necessary.
			getView().addView(_paywallView, -1);

			// Hide the splash screen at the end.
			if (_isVisible) {
				// Fades from transparent to opaque over 500 ms. fillAfter keeps it opaque until
				// the animation is cleared.
				AlphaAnimation anim = new AlphaAnimation(0f, 1f);
				anim.setDuration(500);
				anim.setFillAfter(true);
				anim.setRepeatCount(0);
				// With its start time set to now, the animation attached by setAnimation plays
				// from the next draw.
				anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				anim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						// Clearing the finished animation drops the filled state, leaving the view
						// at normal opacity.
						_paywallView.clearAnimation();

						if (_splashScreenView != null) {
							hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
				_paywallView.setAnimation(anim);
			}
			else if (_splashScreenView != null) {
				_splashScreenView.setVisibility(View.GONE);
			}
		}
		else {
			_paywallView.setVisibility(View.VISIBLE);
		}

		// Let the paywall know our updated state.
		_paywallView.updateAuthenticationState();

		// Even if the paywall view gets destroyed, remember that this paywall is still shown.
		_collectionElement.setPaywallShown(true);
	}

	protected void hidePaywall() {
		// Marks the element as not paywalled even when no paywall view exists.
		if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
			if (_isVisible && _paywallView.isAttachedToWindow()) {
				_paywallView.hidePaywall();
			}
			else {
				_paywallView.setVisibility(View.GONE);
			}
		}

		// Paywall is no longer shown.
		_collectionElement.setPaywallShown(false);
	}

    /* --- Splash Screen Stuff --- */

    /* +++ UPDATE PILL STUFF +++ */

	private void showUpdatePill() {

		// First call creates the pill and wires taps back through setViewController; later calls
		// only show it.
		if (_updatePill == null) {

			// Add this pill to the view.
			_updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), getView());
			_updatePill.setViewController(this);
			getView().addView(_updatePill, -1);

			// Push the pill below the action bar and status bar.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();
			// Adds the action bar and status bar heights to the existing top margin; for example,
			// 16 + 56 + 24 gives 96.
			mlp.setMargins(mlp.leftMargin, mlp.topMargin + _deviceUtils.getActionBarHeight(_collectionContext.getActivity()) + _deviceUtils.getStatusBarHeight(), mlp.rightMargin, mlp.bottomMargin);
			_updatePill.setVisibility(View.VISIBLE);
		}
		else {
			_updatePill.setVisibility(View.VISIBLE);
		}
	}

	private void hideUpdatePill() {
		if (_updatePill != null) {
			_updatePill.setVisibility(View.GONE);
		}
	}

	protected boolean needsUpdatePill() {
		return hasAppliableUpdate();
	}

	/**
	 * True only for the top-level element when the publication or the drawer element can update.
	 */
	protected boolean hasAppliableUpdate() {
		return _collectionContext.isTopLevelElement() && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate());
	}

	/**
	 * Synchronized so concurrent calls cannot both flip _isUpdatePillShown, while the view work is
	 * posted to the UI thread. When the "AutoApplyUpdate" preference is set (default false), the
	 * update is applied directly and the pill flag is left unchanged.
	 */
	protected synchronized void updateUpdatePill() {

		// Whether or not we need to show the update pill.
		boolean needsPill = needsUpdatePill();

		// Whether or not we need to automatically download and apply the update.
		if (needsPill && _preferencesService.getBoolean("AutoApplyUpdate", false)) {
			applyUpdate();
		}

		// Otherwise...
		else if (needsPill && !_isUpdatePillShown) {
			_isUpdatePillShown = true;

			// Show it on the UI thread.
			_threadUtils.runOnUiThread(new Runnable() {
				public void run() {
					showUpdatePill();
				}
			});
		}
		else if (!needsPill && _isUpdatePillShown) {
			_isUpdatePillShown = false;

			// Hide it on the UI thread.
			_threadUtils.runOnUiThread(new Runnable() {
				public void run() {
					hideUpdatePill();
				}
			});
		}
	}

	/**
	 * Signal callback for when the standard update pill has been tapped.
	 */
	public void onUpdatePillTapped(UpdatePill pill) {
		// Ignores pills other than this controller's own, by reference.
		if (pill == _updatePill) {
			applyUpdate();
		}
	}

	/**
	 * Applies the available update to the publication and drawer, then reloads the collection.
	 */
	private void applyUpdate() {

		// Update stuff in the background.
		if (_collectionContext.isTopLevelElement() && (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate())) {
			_collectionContext.getPublication().update(true);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);

			_threadUtils.runOnUiThread(_resetWorld);
		}
	}

	private final Runnable _resetWorld = new Runnable() {
		public void run() {
			// Reads the current publication from MainApplication rather than from the collection
			// context. It resets the drawer's scroll position and persists it in the background.
			final Publication world = MainApplication.getPublication().getCurrent();
			final CollectionElement drawer = world.getTopLevelContent();
			drawer.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
			drawer.backgroundPersist();

			// Restarts CollectionActivity at the top-level content. NEW_TASK together with
			// CLEAR_TASK discards the existing task's activities.
			final LoadAt la = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, drawer.getId());
			final Intent i = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
			i.putExtra("load_at", la);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			_collectionContext.getActivity().startActivity(i);
		}
	};

    /* --- UPDATE PILL STUFF --- */

	protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
		// Reacts only to latestVersion or currentVersion changes. It calls updateUpdatePill once
		// per matching change, so a batch holding both names triggers two calls.
		public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> event) {
			for (PropertyChange<UnversionedReference<ContentElement>> change : event) {
				if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
					updateUpdatePill();
				}
			}
		}
	};

	protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
		// Same filter as the top-level content handler, applied to the publication's version
		// properties.
		public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> event) {
			for (PropertyChange<UnversionedReference<Publication>> change : event) {
				if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
					updateUpdatePill();
				}
			}
		}
	};

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}
}
