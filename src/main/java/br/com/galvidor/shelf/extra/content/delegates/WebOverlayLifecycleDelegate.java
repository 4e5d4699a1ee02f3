/*
 * Drives a web overlay's content through the collection lifecycle by turning lifecycle callbacks
 * into load, unload and release work on the UI thread. Each callback first lets the superclass
 * update its state, then decides from the state, focus, the auto-start settings and whether the
 * page has finished loading. Work goes through postExclusively, which drops any queued load or
 * unload before posting, so only the newest request runs. onPageFinished is the way back from the
 * page: it sends the appear event once loading ends while the overlay is IN_VIEW.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.overlays.OverlayLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {
    private final WebOverlayView _webOverlayView;
    /**
     * Kept here as well as passed to the superclass because the load decisions below read them; a
     * delay of 0 makes content load as soon as the overlay reaches NEAR or IN_VIEW, without
     * waiting for onAutoStart.
     */
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    private final ThreadUtils _threadUtils;

    // Runnables posted to the UI thread; posting one cancels any pending load or unload runnable.
    private final Object _loadContentLock = new Object();
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
         }
    };
    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };
    /**
     * Unloads before releasing the web view; removeSupercededCallbacks never removes this
     * runnable, so a queued release still runs after a later load or unload is posted.
     */
    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

    /**
     * Package-private, so instances come from within this package; the flag and delay reach both
     * this class and OverlayLifecycleDelegate.
     */
    WebOverlayLifecycleDelegate(
            WebOverlayView overlayView,
            boolean shouldAutoStart,
            int autoStartDelay,
            CollectionContext context,
            Executor executor,
            SignalFactory signalFactory,
            ThreadUtils threadUtils) {
        super(overlayView,
                shouldAutoStart,
                autoStartDelay,
                context,
                executor,
                signalFactory);

        _webOverlayView = overlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart()
    {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());
        // With a non-zero delay this is the only path that loads content, since onInView and
        // onNear load only when the delay is 0.
        if (_shouldAutoStart)
        {
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        // Auto-start needs IN_VIEW, focus, and either no visibility blockers or only the web
        // overlay view itself; for example blockers {view} pass, {view, other} fail.
        return _state == LifecycleState.IN_VIEW
                && _isFocused
                && (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());
        // An immediately auto-started overlay either starts loading or, if the page is already
        // loaded, tells it it has appeared; the appear for a fresh load comes later from
        // onPageFinished.
        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            if (!_webOverlayView.hasLoadCompleted()) {
                loadContent();
            }
            else
            {
                _webOverlayView.dispatchOnAppear();
            }
        }
        else
        {
            // Overlays that do not load at once here report FULL readiness right away.
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onExitInView()
    {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());
        // A page that never finished loading gets no disappear event.
        if (_webOverlayView.hasLoadCompleted())
        {
            _webOverlayView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        // Read before super.onNear because the superclass replaces _state.
        LifecycleState origState = _state;
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());
        // Runs when the prior state is declared after NEAR in LifecycleState; hides the soft
        // keyboard and drops focus so typing into the page stops as it moves away.
        if (origState.ordinal() > LifecycleState.NEAR.ordinal()) {
            InputMethodManager imm = (InputMethodManager) _webOverlayView.getView().getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
            _webOverlayView.getView().clearFocus();
        }
        // Preloads while NEAR so immediately auto-started content is ready on entering view.
        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            if (!_webOverlayView.hasLoadCompleted()) {
                loadContent();
            }
        }
    }

    @Override
    public void onOutside()
    {
        LifecycleState origState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());
        // Unloads only when the prior state is declared after OUTSIDE, so repeated onOutside calls
        // post no extra unloads.
        if (origState.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            unloadContent();
        }
        // Always re-arms auto-start so the overlay can start again the next time it comes into
        // view.
        resetAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());
        // Leaving the far range frees the web view entirely, not only its content.
        resetAutoStart();
        releaseContent();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());
        if (_state == LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted())
        {
            _webOverlayView.dispatchOnDisappear();
        }
        // Immediately auto-started overlays beyond OUTSIDE keep their content and reload next time;
        // all others unload it
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
        {
            _webOverlayView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished()
    {
        // Appear is sent only if the overlay is still IN_VIEW when loading ends; otherwise
        // onInView sends it later.
        if (_state == LifecycleState.IN_VIEW)
        {
            _webOverlayView.dispatchOnAppear();
        }
    }


    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent()
    {
        postExclusively(_releaseRunnable);
    }

    /**
     * The lock makes cancel-then-post one step, so two threads cannot both leave a load and an
     * unload queued.
     */
    private void postExclusively(Runnable exclusiveRunnable)
    {
        synchronized (_loadContentLock)
        {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
        }
    }

    private void removeSupercededCallbacks()
    {
            // Both pending load and unload are removed whichever runnable is posted next, so a
            // later unload cancels a queued load and the reverse.
            _threadUtils.removeUiThreadRunnable(_unloadRunnable);
            _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
