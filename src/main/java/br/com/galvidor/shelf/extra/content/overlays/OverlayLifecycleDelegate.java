/*
 * Adds auto start and binding-service registration to the shared content lifecycle for overlays.
 * Moving in view, near or far registers the overlay with the binding service, and exiting far
 * unregisters it. Lifecycle and focus events schedule, cancel or reset a DelayedStarter, which
 * calls onAutoStart once the overlay is in view and focused and any delay has passed. A handler on
 * the fragment's stopped signal cancels a pending start and is removed in onExitFar.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.concurrent.Executor;

/*Delegates to control overlays lifecycle.*/
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
	
	/**
	 * Performs at most one auto start; run and cancel share this object's monitor, and wait
	 * releases it, so a cancel during the delay wakes the starter.
	 */
	private class DelayedStarter implements Runnable {
		private int _delay = 0;
		private boolean _canceled = false;
		private boolean _hasStarted = false;

		public DelayedStarter(int delay) {
			_delay = delay;
		}
		
		@Override
		public synchronized void run() {
			if (_delay > 0) {
				try {
					wait(_delay);
				}
				catch (InterruptedException e) {
				}
			}
			// The wait can end early on cancel or interrupt, so the conditions are checked again;
			// if run holds the lock inside onAutoStart, cancel blocks until it returns and then
			// reports false.
			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			return !_hasStarted;
		}
	}
	
	private boolean _autoStart;
	private int _autoStartDelay;
	private DelayedStarter _starter;
	private Executor _executor;
	private OverlayBindingActionService _bindingService;
	private final CollectionContext _context;
	private final Signal.Handler<Void> _fragmentPausedHandler;
	
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signalFactory) {
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		_bindingService = bindingService;
		_autoStart = shouldAutoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		_context = context;
		if (_context != null) {
			_fragmentPausedHandler = new Signal.Handler<Void>() {
				@Override
				public void onDispatch(Void data) {
					// keep the pending auto start across configuration changes
					if (!_context.getActivity().isChangingConfigurations())
					{
						cancelAutoStart();
					}
				}
			};
			_context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
		}
		else {
			_fragmentPausedHandler = null;
		}
	}

	public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signalFactory) {
		this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
	}

	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		this(content, bindingService, false, 0, null, null, signalFactory);
	}
	
	@Override
	public void onInView() {
		registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	@Override
	public void onNear(int priority, WindowLocation location) {
		registerWithBindingService();
		super.onNear(priority, location);
		// Leaving view cancels a pending start, but a starter that already ran is kept, so
		// returning to view does not start again until focus is lost.
		cancelAutoStart();
	}
	
	@Override
	public void onFar(int priority, WindowLocation location) {
		registerWithBindingService();
		super.onFar(priority, location);
		cancelAutoStart();
	}
	
	@Override
	public void onExitFar() {
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		if (_context != null) {
			_context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
		}
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		autoStart();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		resetAutoStart();
	}
	
	/*Called when the overlay automatically starts*/
	public void onAutoStart() {
	}
	
	/*Manually start the overlay.*/
	public void manuallyStart() {
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
		}
		else {
			// Cancels a pending auto start so it cannot fire after the manual start.
			cancelAutoStart();
		}
	}
	
	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		boolean setVisible = super.removeVisibilityBlocker(blocker);
		// Removing a blocker may empty the list, so auto start is retried.
		autoStart();
		return setVisible;
	}
	
	/*Returns true if we can automatically start the overlay*/
	protected boolean canAutoStart() {
		return ((_state == IContentLifecycle.LifecycleState.IN_VIEW) && _isFocused && _visibilityBlockers.isEmpty());
	}
	
	/**
	 * Does nothing while a starter exists, so repeated in-view and focus events schedule at most
	 * one; with no delay and no executor, onAutoStart runs on the calling thread.
	 */
	private void autoStart() {
		if (_autoStart) {
			if (_starter == null) {
				if (canAutoStart()) {
					if (_autoStartDelay <= 0) {
						_starter = new DelayedStarter(0);
						if (_executor != null) {
							_executor.execute(_starter);
						}
						else {
							_starter.run();
						}
					}
					else {
						_starter = new DelayedStarter(_autoStartDelay);
						_executor.execute(_starter);
					}
				}
			}
		}
	}
	
	/*Cancel and clear any pending auto start*/
	protected void resetAutoStart() {
		if (_starter != null) {
			// Drops the starter even if it already ran, which lets the next focus start the
			// overlay again.
			_starter.cancel();
			_starter = null;
		}
	}
	
	private void cancelAutoStart() {
		if (_starter != null) {
			// A starter that already ran stays set and blocks any new auto start until
			// resetAutoStart.
			if (_starter.cancel()) {
				_starter = null;
			}
		}
	}

	/*Register overlay with overlay binding service.*/
	private void registerWithBindingService() {
		if (_bindingService != null) {
			// Requires the content to be an IOverlayView whose content context holds an Article;
			// otherwise the casts throw.
			Article article = ((Article)((IOverlayView)_content).getContentContext().getDynamicContent());
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}
	
	/*Unregister overlay with overlay binding service.*/
	private void unregisterWithBindingService() {
		if (_bindingService != null) {
			Article article = ((Article)((IOverlayView)_content).getContentContext().getDynamicContent());
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}

}
