/*
 * Runs work on the Android main thread through one shared main-looper Handler, and names pool
 * threads for the executors. When the PERFORMANCE log category is enabled, each runnable is
 * wrapped in a DpsRunnable before running or posting. The wrapper is recorded in a weak map keyed
 * by the caller's runnable, so later removal can find the object actually queued. Every map access
 * synchronizes on the map itself.
 */
package br.com.galvidor.shelf.extra.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
	private static final Handler _uiHandler = new Handler(Looper
			.getMainLooper());
	private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap = new WeakHashMap<Runnable, DpsRunnable>();

	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			// Each factory counts from 0, so its first thread is named name-Thread-0.
			private int count = 0;

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = Executors.defaultThreadFactory()
						.newThread(r);
				thread.setName(name + "-Thread-" + (count++));

				return thread;
			}
		};
	}

	@Inject
	public ThreadUtils() {
	}

	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(Runnable runnable) {
		Runnable localRunnable = runnable;

		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				localRunnable = new DpsRunnable(runnable);
				_runnableMap.put(runnable, (DpsRunnable) localRunnable);
			}
		}

		// On the main thread the runnable runs at once, synchronously, instead of being queued.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			localRunnable.run();
		} else {
			_uiHandler.post(localRunnable);
		}
	}

	public void postOnUiThread(Runnable runnable, long delay,
			boolean removeExisting) {
		Runnable localRunnable = runnable;

		if (removeExisting) {
			if (DpsLogCategory.PERFORMANCE.isEnabled()) {
				synchronized (_runnableMap) {
					localRunnable = _runnableMap.get(runnable);

					if (localRunnable != null) {
						_runnableMap.remove(runnable);
					}
				}
			}
			_uiHandler.removeCallbacks(localRunnable);
		}

		// Each post makes a fresh wrapper and replaces the map entry, so only the latest post of a
		// runnable can be found for removal.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				localRunnable = new DpsRunnable(runnable);
				_runnableMap.put(runnable, (DpsRunnable) localRunnable);
			}
		}

		// A zero or negative delay posts without delay to the end of the queue.
		if (delay > 0) {
			_uiHandler.postDelayed(localRunnable, delay);
		} else {
			_uiHandler.post(localRunnable);
		}
	}
	
	/**
	 * Uses the view's own queue and records no wrapper.
	 */
	public void post(View view, Runnable runnable) {
		view.post(runnable);
	}

	public void removeUiThreadRunnable(Runnable runnable) {
		Runnable localRunnable = runnable;

		// With the category enabled, a runnable that has no recorded wrapper removes nothing.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				localRunnable = _runnableMap.get(runnable);

				if (localRunnable != null) {
					_runnableMap.remove(runnable);
				}
			}
		}

		if (localRunnable != null) {
			_uiHandler.removeCallbacks(localRunnable);
		}
	}
}
