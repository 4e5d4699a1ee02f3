package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * IContent rendering is done on many different threads, so we need to be able to monitor all of the
 * IContent that is part of a specific view, and ensure that there are no outstanding rendering actions.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

    public interface ContentReadyListener
    {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    /**
     * Every monitored item is in exactly one of these two sets while the handler is enabled, and
     * both are empty while it is disabled.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final Object _key;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    private final int _readyStateOrdinal;
    private final ContentReadyHandler.ContentReadyListener _listener;
    private final ThreadUtils _threadUtils;

    private boolean _enabled = true;
    /**
     * Tracks the last state reported to the listener, so show and hide are each sent once per
     * transition.
     */
    private boolean _contentShown = false;

    /**
     * Constructor for ContentReadyHandler.
     *
     * @param key           Arbitrary key used for identifying which event was reported.
     * @param contentList   List of IContent objects that should be monitored for readiness.
     * @param listener      Listener to be called when ALL content reaches the specified ready state.
     * @param readyState    IContent ready state that causes this handler to report back to the listener.
     * @param threadUtils   Used to ensure methods are called on the main thread.
     */
    public ContentReadyHandler(Object key,
                               List<IContent> contentList,
                               ContentReadyListener listener,
                               IContentLifecycle.ReadyState readyState,
                               ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        // Readiness is compared by ordinal, so the ReadyState enum must be declared in increasing
        // order of readiness.
        _readyStateOrdinal = readyState.ordinal();

        for (IContent content : contentList) {
            IContentLifecycle.ReadyState currentState = content.getLifecycleDelegate().getReadyState();
            if (currentState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            // The handler is registered after the state is read; a change in between still arrives
            // through onDispatch and reclassifies the item.
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        // With an empty content list nothing is pending, so onShowContent fires immediately from
        // the constructor.
        updateContentShown();
    }

    /**
     *
     * Enables and disables this handler such that it can be enabled and disabled without having to
     * create an entirely new ContentReadyHandler instance.
     *
     * @param isEnabled Specifies whether or not readiness changes should be reported to the listener.
     */
    public void setEnabled(boolean isEnabled) {
        // Repeated calls with the same value do nothing, which avoids adding the handler twice.
        if (_enabled != isEnabled) {
            _enabled = isEnabled;

            for (IContent content : _contentList) {
                if (_enabled) {
                    // States may have changed while disabled, so they are recomputed rather than
                    // reused.
                    IContentLifecycle.ReadyState currentState = content.getLifecycleDelegate().getReadyState();
                    if (currentState.ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            // Disabling leaves _contentShown as it was and sends no hide; re-enabling reports only
            // a change from that state.
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Sets and listener calls are only touched on the main thread; dispatches from other
        // threads are re-posted there and handled later.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
            return;
        }

        // The check runs after the re-post, so a dispatch queued before setEnabled(false) is
        // dropped.
        if (!_enabled) {
            return;
        }

        IContentLifecycle.ReadyState currentState = data.getLifecycleDelegate().getReadyState();
        if (currentState.ordinal() >= _readyStateOrdinal) {
            _readyContent.add(data);
            _pendingContent.remove(data);
        } else {
            // An item can fall back below the ready state, which moves it to pending and may
            // trigger onHideContent.
            _pendingContent.add(data);
            _readyContent.remove(data);
        }

        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                _key,
                currentState,
                _readyState,
                _pendingContent.size(),
                _readyContent.size(),
                data.getClass().getSimpleName(),
                data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null
        );

        updateContentShown();
    }

    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

}
