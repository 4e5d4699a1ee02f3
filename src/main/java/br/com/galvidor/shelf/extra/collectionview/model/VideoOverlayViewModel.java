/*
 * Holds the playback state of one video overlay: the current seek time and the playing flag. Each
 * is guarded by the inherited read-write lock and paired with a signal that its setter fires on
 * request. Alongside these sit a separate finished seek time and an analytics tracker built from
 * the overlay, the article and the collection element. reset clears only the seek time and the
 * playing flag.
 */
package br.com.galvidor.shelf.extra.collectionview.model;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.OverlayTracker;
import br.com.galvidor.shelf.extra.analytics.VideoOverlayTracker;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.content.overlays.CustomVideoView;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Stays -1 until setFinishedSeekTime is called.
     */
    private int _finishedPlayingSeekTime = -1;
    /**
     * These initializers run after the super constructor has injected _signalFactory, so the
     * factory is already available here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, DynamicContent dynamicContent, CollectionElement collectionElement) {
        super(overlay, dynamicContent);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // dynamicContent must be an Article or null here, or the cast throws ClassCastException.
        _tracker = new VideoOverlayTracker(overlay, (Article) dynamicContent, collectionElement);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal()
    {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // The signal fires after the write lock is released, so listeners on other threads reading
        // the value are not held up by this writer; the sender is handed to listeners as the
        // payload.
        if(dispatchChange == DispatchChange.YES)
        {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    public int getSeekTime()
    {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal()
    {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean playing, Object sender, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }

        // With DispatchChange.NO the flag changes without notifying listeners.
        if(dispatchChange == DispatchChange.YES)
        {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    public boolean isPlaying()
    {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int seekTime)
    {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime()
    {
        return _finishedPlayingSeekTime;
    }

    /**
     * Clears both values under one write lock, so readers never see one reset without the other;
     * no signal fires and the finished seek time is kept.
     */
    public void reset() {
        _writeLock.lock();

        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }
}
