/*
 * Wraps the platform VideoView in its own state machine, which decides when a player exists and
 * when listeners hear about readiness, play state, progress, completion and errors. prepare sets
 * the URI, and play prepares first if needed, recording that playback should start. onPrepared
 * then applies any pending seek, starts playback and notifies. While the state is PLAYING, a
 * runnable reposts itself every 250 ms to report the position. unprepare and onError return the
 * state to UNPREPARED, and unprepare keeps the position as a pending seek for the next prepare.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A video view with an explicit state and listeners for readiness, progress, play state, the end
 * of the video and errors. The player is only created by {@link #prepare()} or {@link #play()},
 * and released by {@link #unprepare()}; a seek made before it is ready is applied once it is.
 */
public class CustomVideoView extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * PLAYING and PAUSED are set only through play, pause and completion; READY means prepared but
     * not started through play.
     */
    public enum State {
        UNPREPARED,
        PREPARING,
        READY,
        PLAYING,
        PAUSED
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES,
            NO
        }

        void onPlayStateChange(Playing playing);
    }

    /**
     * The delay between progress reports while playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    @Inject SignalFactory _signalFactory;

    /**
     * Created from the injected factory in the constructor.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    /**
     * Each dispatch iterates over a copy, so a listener may add or remove listeners while it is
     * being called.
     */
    private final List<OnReadyListener> _readyListeners = new ArrayList<OnReadyListener>();
    private final List<OnProgressListener> _progressListeners = new ArrayList<OnProgressListener>();
    private final List<OnFinishedListener> _finishedListeners = new ArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new ArrayList<OnErrorListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new ArrayList<OnPlayStateChangeListener>();

    private Uri _uri = null;
    private State _state = State.UNPREPARED;
    /**
     * Set when play comes before preparation, consumed by onPrepared, and cleared by pause,
     * unprepare and onError.
     */
    private boolean _playWhenReady = false;
    /**
     * In milliseconds; onPrepared applies it only when it is above 0, and unprepare keeps it.
     */
    private int _pendingSeek = 0;
    private Dimension _size = null;

    /**
     * Stops reposting itself once the state leaves PLAYING, and is also removed wherever playback
     * stops.
     */
    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_state == State.PLAYING) {
                dispatchProgress(getCurrentPosition());
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come before _signalFactory is used on the next line.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        // Player callbacks go to this view's own handlers, which update the state before notifying
        // listeners.
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    //-------------------------------------------------------------------------------------------
    // Listeners
    //-------------------------------------------------------------------------------------------

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.add(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    /**
     * Dispatched with this view just before a media player is created for it.
     */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    private void dispatchProgress(int progress) {
        // Iterating over a copy lets a listener unregister itself during the call.
        for (OnProgressListener listener : new ArrayList<OnProgressListener>(_progressListeners)) {
            listener.onProgress(progress);
        }
    }

    private void dispatchPlayState(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : new ArrayList<OnPlayStateChangeListener>(_playStateListeners)) {
            listener.onPlayStateChange(playing);
        }
    }

    //-------------------------------------------------------------------------------------------
    // State
    //-------------------------------------------------------------------------------------------

    public void setDataUri(Uri uri) {
        // Takes effect only at the next prepare from UNPREPARED.
        _uri = uri;
    }

    /**
     * The size the view asks for, whatever the video's own size; the parent may give it less.
     */
    public void setSize(Dimension size) {
        _size = size;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_size != null) {
            // resolveSize fits the requested size to the spec: 800 under AT_MOST 600 gives 600,
            // and an EXACTLY spec gives the spec size.
            setMeasuredDimension(resolveSize(_size.width, widthMeasureSpec), resolveSize(_size.height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public State getState() {
        return _state;
    }

    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    @Override
    public boolean isPlaying() {
        // The READY case covers the moment in onPrepared when playback has started but ready
        // listeners are still running.
        return _state == State.PLAYING || (_state == State.READY && super.isPlaying());
    }

    /**
     * The playback position in milliseconds; before the player is ready, the pending seek.
     */
    public int getProgress() {
        // For example, after unprepare at 42000 ms, this reports 42000 until the view is prepared
        // again.
        return isPrepared() ? getCurrentPosition() : _pendingSeek;
    }

    /**
     * Opens the video; onReady follows once the player is prepared.
     */
    public void prepare() {
        // Does nothing while preparing or prepared, or without a URI.
        if (_state == State.UNPREPARED && _uri != null) {
            _state = State.PREPARING;
            // The signal goes out before setVideoURI, which is where VideoView opens its player.
            _creatingMediaPlayerSignal.dispatch(this);
            setVideoURI(_uri);
        }
    }

    /**
     * Releases the player; the position is kept for the next prepare.
     */
    public void unprepare() {
        if (_state != State.UNPREPARED) {
            if (isPrepared()) {
                // The position is read only from a prepared player; during PREPARING the earlier
                // pending seek is kept.
                _pendingSeek = getCurrentPosition();
            }
            // Captured before the state is reset, so NO is reported only if playback was running.
            boolean wasPlaying = _state == State.PLAYING;
            removeCallbacks(_progressRunnable);
            stopPlayback();
            _state = State.UNPREPARED;
            if (wasPlaying) {
                dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
            }
        }
        // Also cancels a play that was requested before preparation finished.
        _playWhenReady = false;
    }

    /**
     * Releases the player and forgets the position.
     */
    public void close() {
        unprepare();
        _pendingSeek = 0;
    }

    public void play() {
        if (_state == State.PLAYING) {
            return;
        }
        // Before the view is ready, play prepares and leaves the start to onPrepared.
        if (!isPrepared()) {
            _playWhenReady = true;
            prepare();
            return;
        }
        // Reached from READY or PAUSED.
        start();
        _state = State.PLAYING;
        dispatchPlayState(OnPlayStateChangeListener.Playing.YES);
        // The first progress report is posted at once, and the runnable keeps reposting itself
        // from there.
        post(_progressRunnable);
    }

    @Override
    public void pause() {
        // Cleared even when nothing is playing, so a pending play request is dropped.
        _playWhenReady = false;
        if (isPlaying()) {
            super.pause();
            removeCallbacks(_progressRunnable);
            _state = State.PAUSED;
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * @param milliseconds   the position to seek to
     * @param notifyProgress true tells the progress listeners about the new position
     */
    public void seekTo(int milliseconds, boolean notifyProgress) {
        if (isPrepared()) {
            // Calls the platform's one-argument seekTo on the prepared player.
            seekTo(milliseconds);
        } else {
            // Remembered for onPrepared, and reported by getProgress until then.
            _pendingSeek = milliseconds;
        }
        if (notifyProgress) {
            dispatchProgress(milliseconds);
        }
    }

    //-------------------------------------------------------------------------------------------
    // Player callbacks
    //-------------------------------------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a prepare callback that does not match a prepare made here.
        if (_state != State.PREPARING) {
            return;
        }
        _state = State.READY;
        // A pending seek of 0 is skipped, so playback begins at the default start.
        if (_pendingSeek > 0) {
            seekTo(_pendingSeek);
        }
        // A requested play starts before the ready listeners run, so they see a READY view that
        // is playing and can count the start now that the duration is known.
        boolean play = _playWhenReady;
        _playWhenReady = false;
        if (play) {
            start();
        }
        for (OnReadyListener listener : new ArrayList<OnReadyListener>(_readyListeners)) {
            listener.onReady();
        }
        // A ready listener may have paused or released the view, leaving the state other than
        // READY; in that case the start is not reported.
        if (play && _state == State.READY) {
            _state = State.PLAYING;
            dispatchPlayState(OnPlayStateChangeListener.Playing.YES);
            post(_progressRunnable);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        removeCallbacks(_progressRunnable);
        // A finished video counts as paused, so a later play calls start from that state.
        _state = State.PAUSED;
        dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        for (OnFinishedListener listener : new ArrayList<OnFinishedListener>(_finishedListeners)) {
            listener.onFinishedPlaying();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before the state is reset to UNPREPARED.
        boolean wasPlaying = _state == State.PLAYING;
        removeCallbacks(_progressRunnable);
        _state = State.UNPREPARED;
        // Clears any play requested before the error, so a later prepare does not start playback
        // on its own.
        _playWhenReady = false;
        for (OnErrorListener listener : new ArrayList<OnErrorListener>(_errorListeners)) {
            listener.onError(mp, what, extra);
        }
        if (wasPlaying) {
            dispatchPlayState(OnPlayStateChangeListener.Playing.NO);
        }
        // Handled here, so the platform shows no error dialog.
        return true;
    }
}
