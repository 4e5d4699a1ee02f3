/*
 * Extends the base lifecycle delegate to drive a web view: it loads content when the item is near
 * or in view, unloads it when outside, and releases the view on exit-far. It also dispatches
 * appear and disappear events. All web view work runs as one of three fixed runnables posted to
 * the UI thread. Each post first removes any pending load and unload runnables under a lock, so
 * only the latest of those two stays queued. A pending release is never removed this way.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;

/**
 * Lifecycle delegate for HTML content, loading, unloading and releasing the web view on the UI thread.
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {

    //-------------------------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------------------------

    private final Object _loadContentLock = new Object();

    //-------------------------------------------------------------------------------------------
    // Data Members
    //-------------------------------------------------------------------------------------------

    private final DpsAbstractWebView _dpsAbstractWebView;
    private final ThreadUtils _threadUtils;

    //-------------------------------------------------------------------------------------------
    // Runnables
    //-------------------------------------------------------------------------------------------

    private Runnable _loadRunnable = new Runnable() {

        @Override
        public void run() {
            // Posted through loadContent; it can be withdrawn before it runs if a later load,
            // unload or release is posted.
            _dpsAbstractWebView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {

        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {

        @Override
        public void run() {
            // Content is unloaded before the web view is released.
            _dpsAbstractWebView.unloadContent();
            _dpsAbstractWebView.releaseWebView();
        }
    };

    //-------------------------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------------------------

    HtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView, LoadPriority.ContentType contentType,
                               SignalFactory signalFactory, ThreadUtils toolkit) {
        super(dpsAbstractWebView, contentType, signalFactory);

        _dpsAbstractWebView = dpsAbstractWebView;
        _threadUtils = toolkit;
    }

    //-------------------------------------------------------------------------------------------
    // IContentLifecycle
    //-------------------------------------------------------------------------------------------

    @Override
    public void onInView() {
        // The super call runs first so that _state is IN_VIEW before the page can finish, which
        // onPageFinished relies on.
        super.onInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s",
                this.getClass().getSimpleName(), hashCode());

        // If the page is not loaded yet, the appear event comes later from onPageFinished; if it
        // is already loaded, appear is dispatched at once.
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
        else {
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }


    @Override
    public void onExitInView() {
        // Called by the base transitions when they leave IN_VIEW, before the overriding method
        // continues; for example, onOutside from IN_VIEW dispatches disappear and then posts the
        // unload.
        super.onExitInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s",
                this.getClass().getSimpleName(), hashCode());

        // It is important to only dispatch "did disappear" when the content was loaded
        if (_dpsAbstractWebView.hasLoadCompleted()) {
            _dpsAbstractWebView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s",
                this.getClass().getSimpleName(), hashCode());

        // Keeps preloaded content ready for user
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s",
                this.getClass().getSimpleName(), hashCode());

        // Unloads on every onOutside call, even if nothing was loaded.
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s",
                this.getClass().getSimpleName(), hashCode());

        // Posts unload plus release; an unload or load still waiting in the queue is removed
        // first.
        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s",
                this.getClass().getSimpleName(), hashCode());

        // FAR, NEAR and IN_VIEW rank above OUTSIDE, so they keep their content and force the next
        // reload; OUTSIDE and EXIT_FAR, which ranks below OUTSIDE, unload instead.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _dpsAbstractWebView.forceNextReload();
        }
        else {
            unloadContent();
        }
    }


    //-------------------------------------------------------------------------------------------
    // IHtmlLifecycle
    //-------------------------------------------------------------------------------------------

    @Override
    public void onPageFinished() {
        // A preload that finishes while NEAR dispatches nothing; the appear comes from onInView
        // once the item is shown.
        if (_state == LifecycleState.IN_VIEW) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s",
                    this.getClass().getSimpleName(), hashCode());

            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    //-------------------------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------------------------


    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    private void postExclusively(final Runnable r) {
        // The lock makes remove-then-post a single step, so two threads cannot each leave their
        // own load or unload queued.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(r, 0, true);
        }
    }

    private void removeSupercededCallbacks() {
        // Only load and unload are withdrawn, so a later load does not cancel a release that is
        // already queued.
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }



}
