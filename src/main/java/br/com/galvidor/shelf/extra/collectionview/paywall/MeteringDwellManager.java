package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionScrollPositionManager;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ArticleScrollPosition;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.ScrollPosition;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Runs one metering dwell at a time for the focused collection element: after _dwellTime seconds
 * of uninterrupted focus on a dwellable article, the article is registered as viewed; an early
 * stop only reports preview analytics.
 */
public class MeteringDwellManager {

	/**
	 * Seconds to wait before a dwell counts; from settings, else 25 on tablets and 15 on phones.
	 */
	private final int _dwellTime;

	private final CollectionContext _context;
	private final CollectionScrollPositionManager _scrollPositionManager;

	@Inject
	BackgroundExecutor _executor;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	ArticleEvents _articleEvents;

	/**
	 * Only one element is focused at a time; it also holds the page-change handler, which must be
	 * removed whenever focus moves.
	 */
	private CollectionElement _focusElement = null;
	/**
	 * Only non-entitled, previewable articles in non-entitled collections are added here;
	 * membership decides whether a dwell may start.
	 */
	private final Set<CollectionElement> _dwellableElements = new HashSet<>();
	/**
	 * A fresh latch per dwell; counting it down before the timeout is how a dwell is cancelled,
	 * and null means no dwell is running.
	 */
	private CountDownLatch _dwellLatch = null;

	private long _analyticsDwellTimestamp = 0; // We are tracking the starting timestamp of our dwell to base dwell analytics on actual time.
	private ContentElement _analyticsCachedContent = null; // Unfortunately we have to cache the dwelling element, because if another one is being focused while we are reporting it, the analytics will be messed up.

	/**
	 * Set when a dwell is queued and cleared by the runnable, so repeated restarts before the
	 * runnable runs queue only one task.
	 */
	private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);
	private boolean _isFragmentStopped = false;
	private CollectionScrollPosition _scrollPosition = null;

	public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
		// Injection must come first, because _settingsService is read on the next lines.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		final boolean isTablet = MainApplication.isTablet();
		final Integer configTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
		// Default dwell time in seconds when no setting is configured
		_dwellTime = configTime != null ? configTime :
			isTablet ?
				25 :
				15;

		_scrollPositionManager = scrollPositionManager;
		// The handler is added before the position is read, and registerDisplayedElement re-reads
		// the focus, so a change between the two is not lost.
		_scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
		_scrollPosition = _scrollPositionManager.getScrollPosition();

		_context = context;
		// Starts stopped if the activity is already stopped, so no dwell begins until the started
		// signal arrives.
		_isFragmentStopped = _context.getActivity() instanceof DpsActivity && _context.getActivity().isActivityStopped();

		_context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
		_context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
	}

	/**
	 * Stops any running dwell and, if the focused element is dwellable, starts a new one with a fresh latch.
	 */
	private synchronized void restartDwell() {
		// Any running dwell is cancelled before a new one, so two timers never count for the same
		// focus.
		stopDwell();
		if (!_isFragmentStopped && _dwellableElements.contains(_focusElement)) {			
			// If a dwell is already queued but not yet started, it will pick up the current focus
			// and latch, so nothing more is queued.
			if (!_dwellRequested.getAndSet(true)) {
				_dwellLatch = new CountDownLatch(1);
				_executor.execute(_dwellRunnable);

				final ContentElement content = _focusElement.getContentElement();
				// Paged articles that don't smooth-scroll get a handler, because turning a page
				// restarts the dwell.
				if (content instanceof Article && !((Article)content).isSmoothscrolling()) {
					_focusElement.getChangedSignal().add(_articlePageChangedHandler);
				}

				if(_entitlementService.shouldShowMeteringToast()){
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
								MainApplication.getAppContext(), String.format(
									MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
									_deviceUtils.getApplicationLabel()
								),
								Toast.LENGTH_LONG
							).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Counts down the latch, so no recorded articles will have been dwelled.
	 */
	private synchronized void stopDwell() {
		if (_dwellLatch != null) {
			DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
			_dwellLatch.countDown();
			_dwellLatch = null;
		}
	}

	/**
	 * Clears the old focus and its page handler first; an index past the end of the viewable list
	 * leaves no focus, so no dwell starts.
	 */
	private synchronized void updateFocusIndex(final int focusIndex) {
		if (_focusElement != null) {
			_focusElement.getChangedSignal().remove(_articlePageChangedHandler);
			_focusElement = null;
		}

		if (_scrollPosition.getViewableElements() != null && _scrollPosition.getViewableElements().size() > focusIndex) {
			_focusElement = _scrollPosition.getViewableElements().get(focusIndex);
			restartDwell();
		}
	}

	/**
	 * Call this function when adding an element to the view. Thread-safe.
	 * @param displayedBy The CollectionElement associated with the ContentElement that is being displayed.
	 */
	public synchronized void registerDisplayedElement(CollectionElement displayedBy) {
		if (displayedBy == null) {
			throw new IllegalArgumentException("Cannot register null element.");
		}

		// A null focus also occurs whenever the index was out of range, so each later registration
		// retries it.
		if (_focusElement == null) { // On init, we need to update the focus index here, as the scrollposition might have been updated before we added our listener.
			updateFocusIndex(_scrollPosition.getFocusIndex());
		}

		final ContentElement content = displayedBy.getContentElement();
		if (content instanceof Article) {
			final Article article = (Article)content;
			if (!displayedBy.getCollection().isEntitled() && !article.isEntitled() && article.canPreview()) { // We only want to dwell articles which are not entitled in non-entitled collections. In entitled collections there is no metering.
				// Duplicate registrations are ignored; a restart happens only the first time the
				// focused element becomes dwellable.
				if (_dwellableElements.add(displayedBy)) {
					DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());
					if (_focusElement == displayedBy) {
						restartDwell();
					}
				}
			}
		}
	}

	/**
	 * Call this before you remove the article from the collectionView. Thread-safe.
	 * @param displayedBy The CollectionElement associated with the ContentElement that is being removed.
	 */
	public synchronized void unregisterDisplayedElement(CollectionElement displayedBy) {
		if (displayedBy == null) {
			throw new IllegalArgumentException("Cannot unregister null element.");
		}

		// Only dwellable elements can have a running dwell, so removing any other element does
		// nothing.
		if (_dwellableElements.remove(displayedBy)) {
			DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", displayedBy.getContentElement().getId());

			if (_focusElement == displayedBy) {
				stopDwell();
			}
		}
	}

	private Runnable _dwellRunnable = new Runnable() {
		@Override
		public void run() {
			CountDownLatch latch = null;
			// Reads the latch and the focus under the lock so they match; if no request is
			// pending, this run does nothing.
			synchronized (MeteringDwellManager.this) {
				if (_dwellRequested.getAndSet(false)) {
					latch = _dwellLatch;

					_analyticsDwellTimestamp = System.currentTimeMillis();
					_analyticsCachedContent = _focusElement != null ? _focusElement.getContentElement() : null;
				}
			}
			if (latch != null) {
				DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
				try {
					// From the docs:
					// Causes the current thread to wait until the latch has counted down to zero, unless the thread is interrupted or the specified waiting time elapses.
					latch.await(_dwellTime, TimeUnit.SECONDS);
				}
				catch (InterruptedException ex) {
					DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
					return;
				}

				// A zero count means the dwell was cancelled; only the elapsed time is reported,
				// e.g. cancelling after 4500 ms reports 4.5 seconds.
				if (latch.getCount() == 0) { // We only register article if not forced to stop.
					// If the meteringhandler is stopped, there are 2 possible reasons:
					// 1) The app or activity is being paused
					// 2) Another article has come into view.
					// Either way, we should report the previous article as dwelled.
					if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
						final Article article = (Article)_analyticsCachedContent;
						if (article.canPreview()) {
							double dwell = (System.currentTimeMillis() - _analyticsDwellTimestamp) / 1000.;
							_articleEvents.trackPreview(_analyticsCachedContent, dwell);
						}
					}
					DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
				}
				else {
					// The timeout ran out: the focus is checked again under the lock, as the
					// element may have been unregistered in the meantime.
					Article article = null;
					synchronized (MeteringDwellManager.this) {
						ContentElement content = _focusElement != null ? _focusElement.getContentElement() : null;
						if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
							article = (Article)content;
						}
					}
					if (article != null && article.canPreview()) {
						DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", article.getId());
						_entitlementService.registerArticleViewed(article);
						_articleEvents.trackPreview(_focusElement.getContentElement(), _dwellTime);
					}
				}
			}
		}
	};

	/**
	 * Thread-safety is taken care of by restartDwell().
	 */
	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> scrollPositionPropertyChange) {
			if ("scrollPosition".equals(scrollPositionPropertyChange.getPropertyName())) {
				final CollectionScrollPosition oldPosition = (CollectionScrollPosition) scrollPositionPropertyChange.getOldValue();
				_scrollPosition = (CollectionScrollPosition) scrollPositionPropertyChange.getNewValue();
				// The viewable lists are compared by reference, so a new list instance moves the
				// focus even when it holds the same elements.
				if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex() || oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
					updateFocusIndex(_scrollPosition.getFocusIndex());
				}
			}
		}
	};

	/**
	 * Thread-safety is taken care of by restartDwell().
	 */
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
		@Override
		public void onDispatch(List<PropertyChange<CollectionElement>> collectionElementPropertyChanges) {
			for(PropertyChange<CollectionElement> change : collectionElementPropertyChanges) {
				if ("scrollPosition".equals(change.getPropertyName())) {
					final ScrollPosition oldPosition = (ScrollPosition) change.getOldValue();
					final ScrollPosition newPosition = (ScrollPosition) change.getNewValue();
					if (newPosition instanceof ArticleScrollPosition) {
						// Moving from a non-article position, or to a different page, starts the
						// dwell over.
						if (!(oldPosition instanceof ArticleScrollPosition) || ((ArticleScrollPosition)oldPosition).getFocusIndex() != ((ArticleScrollPosition)newPosition).getFocusIndex()) { // If the focusindex for an article has changed, that means the article is no longer dwelled.
							restartDwell();
						}
					}
				}
			}
		}
	};

	private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) { // We need to know if we are changing configurations, because then we are not stopped, but the fragment still is.
			final Activity activity = _context.getActivity();
			// Configuration changes neither stop nor restart the dwell, so it keeps running across
			// rotation.
			if (!activity.isChangingConfigurations()) {
				_isFragmentStopped = true;
				stopDwell();
				// On finish all signal handlers are detached, so this instance no longer receives
				// callbacks.
				if (activity.isFinishing()) { // If the activity is finishing, we don't need any of the handlers, as they will be stopped when the activity is destroyed
					_context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
					_context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
					_scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
					if (_focusElement != null) {
						_focusElement.getChangedSignal().remove(_articlePageChangedHandler);
					}
				}
			}
		}
	};

	private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) { // We need to know if we are changing configurations, because then we are not stopped, but the fragment still is.
			if (!_context.getActivity().isChangingConfigurations()) {
				_isFragmentStopped = false;
				restartDwell();
			}
		}
	};
}
