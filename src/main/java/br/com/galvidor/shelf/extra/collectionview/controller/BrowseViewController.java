/*
 * Drives one collection's browse screen: it builds the card view, swipe-to-refresh wrapper and
 * background image, and keeps the shown collection in step with its versioned reference. Work is
 * split between threads: updateCollection and the update checks block on a background executor,
 * while card-matrix setup and view changes run on the main thread. swapCollection is the single
 * point where the displayed collection changes; it moves purge blocking and pin state over and can
 * queue a follow-up update. Signal handlers registered in the constructor (reference changes,
 * sign-in, fragment start/stop, top-level publication) feed these paths and are removed again in
 * unloadController.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.BannerEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.browseview.BrowseViewLayoutManager;
import br.com.galvidor.shelf.extra.browseview.CardAdapter;
import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.browseview.view.CardView;
import br.com.galvidor.shelf.extra.browseview.view.UpdatePill;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.collectionview.view.DpsSwipeRefreshView;
import br.com.galvidor.shelf.extra.collectionview.view.EntityView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.glide.DpsGlideUrl;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicSizedImageHref;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.enums.Orientation;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.exceptions.ModelObjectException;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewController extends AbstractEntityViewController {

	/**
	 * Injected collaborators held for the controller's lifetime; none is reassigned after the
	 * constructor.
	 */
	private final SettingsService _settingsService;

	private final NetworkUtils _networkUtils;

	private final CollectionEvents _collectionEvents;

	private final ArticleEvents _articleEvents;

	private final BannerEvents _bannerEvents;

	private final SearchEvents _searchEvents;

	private final BackgroundExecutor _executor;

	private final PurgeManager _purgeManager;

	private final AuthenticationModel _authenticationModel;

	private final PinManager _pinManager;

	/**
	 * The element whose unversioned reference supplies every version of the collection shown here.
	 */
	private final CollectionElement _collectionElement;

	/**
	 * Zero means this controller holds the focused element; other values mark it as off focus.
	 */
	private int _distanceFromFocusElement;

	/**
	 * The collection currently on screen; it changes only in swapCollection.
	 */
	private FilteredCollection _collection;

	private final EntityView _containerView;

	private final BrowseView _browseView;

	private final DpsSwipeRefreshView _swipeRefreshView;

	private final ImageView _backgroundImage;

	/**
	 * Kept so onLayoutManagerLayoutChildrenFinished can read the laid-out children directly.
	 */
	private final BrowseViewLayoutManager _layoutManager;

	/**
	 * The matrix last given to an adapter; cardMatrixReady skips a matrix that is the same object
	 * as this one.
	 */
	private CardMatrix _cardMatrix = null;

	/**
	 * Null until the first layout pass builds it; an empty list means every initial card finished
	 * downloading.
	 */
	private List<CardView> _pendingCardViewDownloads = null;

	/**
	 * Set on the main thread when the matrix arrives while content loading is prevented, and read
	 * in setPreventContentLoading, so it is volatile.
	 */
	private volatile boolean _needsToSetMatrix = false;

	/**
	 * Margins last written to the swipe view's layout params, compared in setMaxDimensions to skip
	 * unchanged writes.
	 */
	private int _topMargin = 0;
	private int _bottomMargin = 0;
	private int _rightMargin = 0;

	/**
	 * True while the swipe-refresh indicator is shown; the update pill is hidden during that time.
	 */
	private boolean _refreshUIShown = false;

	/**
	 * Starts true so the first scheduled updateCollectionRunnable actually runs an update.
	 */
	private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);

	/**
	 * Coalesces update requests: getAndSet clears the flag, so if three callers queue this
	 * runnable before it runs, only the first run calls updateCollection. The lock is the runnable
	 * itself, which keeps two runs from overlapping.
	 */
	private final Runnable _updateCollectionRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				if (_needsCollectionUpdate.getAndSet(false)) {
					updateCollection(true);
				}
			}
		}
	};

	/**
	 * On a change of isSignedIn to true, forces a fresh updateCollection, since signing in can
	 * change what the collection contains; sign-out is ignored.
	 */
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
			for (final PropertyChange<AuthenticationModel> change : data) {
				if ("isSignedIn".equals(change.getPropertyName())) {
					if ((Boolean) change.getNewValue()) {
						_needsCollectionUpdate.set(true);
						_executor.execute(_updateCollectionRunnable);
					}
				}
			}
		}
	};

	/**
	 * Applies the collection's matrix, or, while content loading is prevented, only records that
	 * it is owed so setPreventContentLoading can replay it later.
	 */
	private final Runnable _cardMatrixReadyRunnable = new Runnable() {
		@Override
		public void run() {
			if (_preventContentLoading) {
				_needsToSetMatrix = true;
			}
			else {
				cardMatrixReady(_collection.getMatrix());
			}
		}
	};


	/**
	 * Set when updateCollection has just refreshed a shell, so the next non-swapping pass skips a
	 * second update check.
	 */
	private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);

	/**
	 * Guards against overlapping update checks; the check and force-update runnables both set and
	 * clear it.
	 */
	private AtomicBoolean _updateRunning = new AtomicBoolean(false);

	/**
	 * Starts at most one background update check at a time: a null or shell collection clears the
	 * flag at once, otherwise a nested task waits for the check and clears the flag in finally
	 * whether it succeeded, failed or was interrupted.
	 */
	private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				if (!_updateRunning.getAndSet(true)) {
					if (_collection == null || _collection.isShell()) {
						_updateRunning.set(false);//clear flag.
					}
					else {
						_executor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									_collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
								} catch (InterruptedException e) {
									DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
								} catch (OperationException e) {
									DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
								} finally {
									_updateRunning.set(false);
								}
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Runs from a swipe-to-refresh gesture on the executor; it blocks until the check finishes,
	 * applies any update as if the pill had been tapped, then stops the spinner on the UI thread
	 * and refreshes the pill.
	 */
	private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
		@Override
		public void run() {
			if (_collection != null && !_collection.isShell()) {

				_updateRunning.set(true);

				final UnversionedReference<ContentElement> ref = _collectionElement.getUnversionedReference();
				try {
					ref.checkForUpdate(false, true).waitForCompletion();
				}
				catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
				}
				catch (OperationException e) {
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
				}
				finally {
					_updateRunning.set(false);
				}

				if (hasAppliableUpdate()) {
					onUpdatePillTapped(_updatePill);
				}

				if (_swipeRefreshView != null) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_swipeRefreshView.setRefreshing(false);
						}
					});

					_refreshUIShown = false;

					updateUpdatePill();
				}
			}
		}
	};

	/**
	 * A new latestVersion only refreshes the pill; a new currentVersion while off screen reloads
	 * the collection in the background without an extra update check.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
			for (final PropertyChange<UnversionedReference<ContentElement>> change : changes) {
				if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
					updateUpdatePill();
				}

				// When a new version is downloaded in a background tab, we want it displayed when it comes into focus.
				if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							updateCollection(false);
						}
					});
				}
			}
		}
	};

	/**
	 * Registration order matters: handlers are attached before the first update and swap so no
	 * change is missed, and the focus call comes last so it sees the swapped collection.
	 */
	public BrowseViewController(CollectionContext collectionContext, CollectionElement collectionElement, int distanceFromFocusElement, int viewableElementIndex, boolean preventNewDownloads, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService, DeviceUtils deviceUtils, ViewFactory viewFactory, NetworkUtils networkUtils, CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents, SignalFactory signalFactory, PurgeManager purgeManager, AuthenticationModel authenticationModel, SearchEvents searchEvents, PinManager pinManager) {
		super(collectionContext, collectionElement, null, distanceFromFocusElement, viewableElementIndex, preventNewDownloads, viewFactory, executor, threadUtils, deviceUtils, signalFactory);

		// Injects dependencies from the application graph before the constructor assigns its own
		// fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_settingsService = settingsService;
		_networkUtils = networkUtils;
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		_bannerEvents = bannerEvents;
		_searchEvents = searchEvents;
		_executor = executor;
		_purgeManager = purgeManager;
		_authenticationModel = authenticationModel;
		_pinManager = pinManager;

		_collectionElement = collectionElement;
		_collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

		_distanceFromFocusElement = distanceFromFocusElement;

		_containerView = viewFactory.createBrowseView(collectionContext.getActivity());
		_browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);

		// Swipe-to-refresh exists only when the browse view's layout wraps it in a
		// DpsSwipeRefreshView; otherwise the field stays null and every refresh path checks for
		// that.
		if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
			_swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();

			_swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
				@Override
				public void refreshUiShown() {
					_refreshUIShown = true;

					updateUpdatePill();
				}

				@Override
				public void refreshUiHidden() {
					_refreshUIShown = false;

					updateUpdatePill();
				}

				@Override
				public void onRefresh() {
					_executor.execute(_forceUpdateCollectionRunnable);
				}
			});
		}
		else {
			_swipeRefreshView = null;
		}

		_backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);

		_layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, this);
		_browseView.setLayoutManager(_layoutManager);

		// Both fragment handlers act only for the focused controller, so off-focus controllers
		// ignore activity start and stop.
		_fragmentStartedHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void data) {
				if (_distanceFromFocusElement == 0) {
					onFocusFromTopActivity();
				}
			}
		};

		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

		_fragmentStoppedHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void data) {
				if (_distanceFromFocusElement == 0) {
					onUnfocus();
				}
			}
		};

		_collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

		// Only the top-level element listens to the publication and drawer reference;
		// unloadController removes these under the same condition.
		if (_collectionContext.isTopLevelElement()) {
			_collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add(_tlcCanUpdateChangeHandler);
		}

		// first we need to trigger an update
		collectionElement.getUnversionedReference().update(false);

		// show what we have
		final ContentElement collection = collectionElement.getContentElement();
		// Passing true queues updateCollection right after showing the current version.
		swapCollection((FilteredCollection) collection, true);

		if (_distanceFromFocusElement == 0) {
			onFocusFromBottomActivity();
		}
		else {
			onUnfocus();
		}
	}

	// returns true if the collection was swapped, false if it was the same
	private boolean swapCollection(final FilteredCollection collection, boolean updateCollection) {

		if (collection != _collection) {
			if (collection != null) {
				_purgeManager.registerPurgeBlocker(collection, this, false);
			}

			// Current collection has a pin state, perform pin/unpin accordingly
			if (_collection != null && collection != null && !_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {

				if (collection.isPinnable()) {
					_pinManager.pinCollection(_collectionElement,
						collection, _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT) || _collection.isPinStateSet(FilteredCollection.PinState.PINNED));
				}
				else {
					_pinManager.unpinCollection(_collection);
				}
			}

			if (_collection != null) {
				_purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
			}

			_collection = collection;

			if (_swipeRefreshView != null) {
				// Pull-to-refresh scrolling is turned off for search collections.
				_swipeRefreshView.setScrollEnabled(!_collection.isSearch());
			}

			// Set the content element on the main thread
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The splash screen is shown only while the collection is not yet distilled
					// for this activity.
					if (!_collection.isDistilled(_collectionContext.getActivity())) {
						showSplashScreen(false);
					}

					setContentElement(_collection);
				}
			});

			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						_browseView.getReadyLatch().await();
					} catch (InterruptedException e) {
						DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
					}

					DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));
					if (MainApplication.isPerformance()) {
						PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered " + DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID + _collection.getEntityId());
					}

					updateUpdatePill();

					_collectionContext.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
						}
					});
				}
			});

			// Callers that already handle updates pass false to avoid a second queued update pass.
			if (updateCollection) {
				_needsCollectionUpdate.set(true);
				_backgroundExecutor.execute(_updateCollectionRunnable);
			}

			return true;
		}

		return false;
	}

	@Override
	protected boolean needsUpdatePill() {
		// Hides the pill while the swipe-refresh indicator is showing, even if an update exists.
		return hasAppliableUpdate() && !_refreshUIShown;
	}

	@Override
	protected boolean hasAppliableUpdate() {
		// Adds the element's own update state to the conditions checked by the superclass.
		return super.hasAppliableUpdate() || _collectionElement.canUpdate();
	}

	@Override
	public void onUpdatePillTapped(UpdatePill updatePill) {
		// Applies the pending update to the reference before the forced updateCollection picks up
		// the new content element.
		_collectionElement.getUnversionedReference().update(true);

		_needsCollectionUpdate.set(true);

		super.onUpdatePillTapped(updatePill);
		_executor.execute(_updateCollectionRunnable);
	}

	@Override
	protected String getPaywallTitle() {
		return _collection.getTitle();
	}

	@Override
	public EntityView getView() {
		return _containerView;
	}

	@Override
	protected DynamicSizedImageHref getBackgroundUrl() {
		return _collection.getDynamicThumbnailHref();
	}

	@Override
	void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
		// Unimplemented
	}

	@Override
	boolean hasFinishedDownloading() {
		// Null means no layout pass has happened yet, so downloading is not counted as finished.
		return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
	}

	@Override
	boolean hasFinishedLoading() {
		return _cardMatrix != null && _browseView.getAdapter() != null;
	}

	@Override
	void setPreventContentLoading(boolean preventContentLoading) {
		// Read before the superclass changes it, so the check below can spot a change from
		// prevented to allowed.
		final boolean previousPreventNewDownloads = _preventContentLoading;

		super.setPreventContentLoading(preventContentLoading);

		// Replays a matrix deferred by cardMatrixReadyRunnable only when loading goes from
		// prevented to allowed; staying prevented keeps it pending.
		if (_needsToSetMatrix) {
			if (previousPreventNewDownloads && !preventContentLoading) {
				_needsToSetMatrix = false;
				_cardMatrixReadyRunnable.run();
			}
		}
	}

	/**
	 * Must run on the main thread because it creates the adapter and touches views. A null matrix,
	 * the matrix already shown, or a destroyed controller is ignored, so repeated calls are
	 * harmless.
	 */
	private void cardMatrixReady(CardMatrix cardMatrix) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
		}

		if (cardMatrix == null || cardMatrix == _cardMatrix || _isDestroyed) {
			return;
		}

		_cardMatrix = cardMatrix;

		DpsLog.d(DpsLogCategory.ACTIVITY, "CardMatrix is ready. Setting up BrowseView for Collection %s@%s", _collection.getClass().getSimpleName(), Integer.toHexString(_collection.hashCode()));

		final CardAdapter adapter = new CardAdapter(cardMatrix, _collectionContext, _collectionElement, _collection, _threadUtils, _viewFactory);
		_browseView.setAdapter(adapter);

		// With no cards no layout pass will report children, so an empty pending list is created
		// here to signal finished downloading at once.
		if (_cardMatrix.getCount() == 0) {
			_pendingCardViewDownloads = new ArrayList<>();
			checkIfDoneDownloadingInitialCardViews();
		}

		final Layout layout = _collection.getLayout();
		_containerView.setBackgroundColor(layout.getBackgroundColor());

		// The background image is loaded only when the layout asks for one and the collection has
		// a background link.
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
			final String fallbackUrl;
			final String downSampledUrl;
			try {
				// downsample the background image
				downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getDynamicBackgroundHref().getHrefForSize(_maxDimension.width, _maxDimension.height, _deviceUtils.getImageSizePercent()));
				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, downSampledUrl);

				final String thumbnailUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getDynamicThumbnailHref().getDefaultHref());
				// No fallback is used when the thumbnail URL equals the downsampled one, so the
				// same URL is not loaded twice.
				fallbackUrl = (thumbnailUrl.equals(downSampledUrl)) ? null : thumbnailUrl;

				_backgroundImage.setVisibility(View.VISIBLE);

				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Activity activity = _collectionContext.getActivity();
						// Skips the load if the activity was destroyed before this posted task
						// ran.
						if (!activity.isDestroyed()) {
							Glide.with(activity)
								.load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, fallbackUrl))
								.centerCrop()
								.crossFade()
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(_backgroundImage);
						}
					}
				});
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
			}
		}

		// Reports loading finished even when the background image failed or was not used.
		onFinishedLoading();
	}

	/**
	 * Blocks on operations, so it refuses the main thread. A shell collection is first filled by
	 * an update check or a refresh, shown on the splash screen; a failure leaves the update flag
	 * set for retry, except for a ModelObjectException. If the content element then matches the
	 * shown collection, it may check for an update, then shows the paywall or the card matrix.
	 */
	private void updateCollection(boolean tryUpdate) {
		if (_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
		}

		if (_collection != null) {
			if (_collection.isShell()) {
				final UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();

				final Operation op;
				// An update check is preferred when the reference wants an auto-update; otherwise
				// the shell is simply refreshed.
				if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate()) {
					op = unversionedReference.checkForUpdate();
				}
				else {
					op = _collection.refresh();
				}

				try {
					final Operation operation = op;
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getSplashScreenView().setOperation(operation, null);
						}
					});

					op.waitForCompletion();
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
				}

				if (!op.getState().equals(OperationState.COMPLETED)) {
					// If the Throwable was a ModelObjectException, don't retry.
					_needsCollectionUpdate.set(op.getThrowable() instanceof ModelObjectException ? false : true);
					return;
				}
				else {
					_justRefreshedCollection.set(true);
				}
			}

			// A swapped collection already queued its own follow-up work, so the rest runs only
			// when the shown collection stayed the same.
			if (!swapCollection((FilteredCollection) _collectionElement.getContentElement(), tryUpdate)) {
				updateUpdatePill();

				// only check for an update if we didn't just refresh
				if (!_justRefreshedCollection.getAndSet(false)) {
					// Checks when auto-update is suggested and the device is online, or always
					// when auto-update is forced.
					if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
						_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
						try {
							final EntityUpdateCheckOperation<?> update = _collectionElement.getUnversionedReference().checkForUpdate();

							_threadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getSplashScreenView().setOperation(update, null);
								}
							});

							update.waitForCompletion();
							// If a forced update check fails, the pass stops and asks for a retry;
							// an unforced one falls through to showing the current content.
							if (!update.getState().equals(OperationState.COMPLETED)) {
								if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
									_needsCollectionUpdate.set(true);
									return;
								}
							}
							else {
								swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
							}
						} catch (Exception e) {
							DpsLog.w(DpsLogCategory.NETWORK, e, "Problem checking for updates to Collection");
						}
					}
					else if (tryUpdate && !_justRefreshedCollection.getAndSet(false)) {
						_collectionElement.getUnversionedReference().checkForUpdate();
					}
				}

				// A collection that is not visible to the user gets the paywall instead of its
				// cards.
				if (!_collection.isVisible()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPaywall();
						}
					});
				}
				else {
					_threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
				}
			}
		}
		else {
			_needsCollectionUpdate.set(true);
		}
	}

	@Override
	public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
		super.setMaxDimensions(maxDimensions, viewableElementIndex);

		// Adjust white space at the top of the view to account for the height of the action bar.
		final CollectionActivity collectionActivity = _collectionContext.getActivity();
		final int statusBarHeight = _deviceUtils.getStatusBarHeight();
		final int actionBarHeight = _deviceUtils.getActionBarHeight(collectionActivity);
		// For example, a 24 px status bar and a 56 px action bar give a top margin of 80.
		final int topMargin = statusBarHeight + actionBarHeight;

		int bottomMargin = 0;
		int rightMargin = 0;

		// On a phone in landscape the navigation bar sits at the side, so it sets the right
		// margin; in portrait or on a tablet it sets the bottom margin.
		if (Orientation.PORTRAIT != _deviceUtils.getCurrentOrientation() && !MainApplication.isTablet()) {
			rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(collectionActivity);
		}
		else {
			// Adjust the white space at the bottom of the view to account for the nav bars.
			bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(collectionActivity);
		}

		// Layout params are written only when any margin changed from the last values applied.
		if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightMargin != _rightMargin) {
			final SwipeRefreshLayout swipeRefreshView = (SwipeRefreshLayout) _browseView.getParent();
			final FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams) swipeRefreshView.getLayoutParams();

			_topMargin = topMargin;
			_bottomMargin = bottomMargin;
			_rightMargin = rightMargin;

			browseParams.topMargin = topMargin;
			browseParams.bottomMargin = bottomMargin;
			browseParams.rightMargin = rightMargin;
		}
	}

	@Override
	void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
		super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);
		// we can only determine focus if our activity is the current one.
		boolean activityNavigatedToThis = false;
		// Focus changes are acted on only when this controller's activity is the current one,
		// since focus can't be judged otherwise.
		if (_collectionContext.getActivity() == MainApplication.getCurrentActivity()) {
			// check if our distance has changed
			if (_distanceFromFocusElement != distanceFromFocusElement && distanceFromFocusElement == 0) {
				activityNavigatedToThis = true;
				onFocusFromLateralStackNavigation();
			}
			else if (_distanceFromFocusElement != distanceFromFocusElement && _distanceFromFocusElement == 0) {
				onUnfocus();
			}
		}

		_distanceFromFocusElement = distanceFromFocusElement;

		if (activityNavigatedToThis) {
			_executor.execute(_checkForCollectionUpdateRunnable);
		}

		// Retries any update left pending, such as one that failed or ran before a collection
		// existed.
		if (_needsCollectionUpdate.get()) {
			_executor.execute(_updateCollectionRunnable);
		}
	}

	@Override
	public void unloadController() {
		super.unloadController();

		_collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		_collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);

		if (_collectionContext.isTopLevelElement()) {
			_collectionContext.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
			_collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
		}

		if (_collection != null) {
			_purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
		}

		if (_browseView != null) {
			_browseView.unload();
		}
	}

	/**
	 * Used when the controller is created already focused; the constructor has just swapped and
	 * queued an update, so no extra check is needed.
	 */
	private void onFocusFromBottomActivity() {
		onFocus();
	}

	/**
	 * Returning from another activity may leave a stale collection, so it swaps first, then
	 * focuses and starts an update check.
	 */
	private void onFocusFromTopActivity() {
		// We need to make sure our collection has been updated.
		swapCollectionIfReferenceIsOutdated();

		onFocus();

		_executor.execute(_checkForCollectionUpdateRunnable);
	}

	private void onFocusFromLateralStackNavigation() {
		// We need to make sure our collection has been updated.
		swapCollectionIfReferenceIsOutdated();

		onFocus();

		_executor.execute(_checkForCollectionUpdateRunnable);
	}

	/**
	 * Analytics wait on the ready latch, so they are tracked on the executor rather than blocking
	 * here.
	 */
	private void onFocus() {
		_browseView.setIsOnFocus(true);
		((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();

		_executor.execute(_trackAnalyticsRunnable);
	}

	private void onUnfocus() {
		_browseView.setIsOnFocus(false);
		((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
	}

	/**
	 * Compares the reference's current version to the shown one; when a swap happens the matrix is
	 * queued for the UI thread, since the swap was told not to queue an update.
	 */
	private void swapCollectionIfReferenceIsOutdated() {
		FilteredCollection refCollection = (FilteredCollection) _collectionElement.getUnversionedReference().getCurrent();
		if (refCollection != _collection) {
			if (swapCollection(refCollection, false)) {
				_threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
			}
		}
	}

	private final Signal.Handler<Void> _fragmentStartedHandler;

	private final Signal.Handler<Void> _fragmentStoppedHandler;

	/**
	 * Waits until the browse view is ready so the open, view and search-result events refer to
	 * loaded content, reporting the total size of its leading chunk.
	 */
	private final Runnable _trackAnalyticsRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				_browseView.getReadyLatch().await();
			} catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
			}

			_collectionEvents.trackOpen(_collectionElement, _collectionContext);
			_collectionEvents.trackView(_collectionElement, _collectionContext);
			final ISignalingPagedChunk collectionChunk = _browseView.getCollection().getLeadingChunk();

			_searchEvents.trackSearchViewResults(_collectionElement, collectionChunk.totalSize());
		}
	};

	// Main Thread
	public void onLayoutManagerLayoutChildrenFinished() {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
		}

		// Wait until these cards have downloaded before calling onFinishedDownloading
		if (_pendingCardViewDownloads == null) {
			final int count = _layoutManager.getChildCount();

			_pendingCardViewDownloads = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				final View child = _layoutManager.getChildAt(i);
				if (child instanceof CardView) {
					final CardView cardView = (CardView) child;
					_pendingCardViewDownloads.add(cardView);

					cardView.setCardViewListener(new CardView.CardViewListener() {
						@Override
						public void onDownloadDone() {
							// Locks the controller, the same monitor as
							// checkIfDoneDownloadingInitialCardViews, because card callbacks may
							// not come on the main thread.
							synchronized (BrowseViewController.this) {
								_pendingCardViewDownloads.remove(cardView);
								checkIfDoneDownloadingInitialCardViews();
							}
						}
					});

					if (cardView.isDownloadDone()) {
						synchronized (this) {
							_pendingCardViewDownloads.remove(cardView);
							checkIfDoneDownloadingInitialCardViews();
						}
					}
				}
			}

			// Covers a layout with no card children, where no removal would trigger the check.
			checkIfDoneDownloadingInitialCardViews();
		}
	}

	/**
	 * Calls onFinishedDownloading each time it finds the pending list empty, so callers may reach
	 * it more than once.
	 */
	private synchronized void checkIfDoneDownloadingInitialCardViews() {
		if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
			onFinishedDownloading();
		}
	}
}
