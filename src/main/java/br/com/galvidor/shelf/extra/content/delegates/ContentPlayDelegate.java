/*
 * Tracks the play state and volume for a playable content item and reports state changes to one
 * optional listener. The shown methods only record state; the content passed in is used only as
 * the argument reported to the listener. Each transition method returns whether the state actually
 * changed, and the listener is called only in that case. A new delegate starts at RESET with
 * volume 1.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import br.com.galvidor.shelf.extra.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

    //-------------------------------------------------------------------------------------------
    // Data Members
    //-------------------------------------------------------------------------------------------

    private final IPlayableContent _playable;
    /**
     * Starts at RESET, so the first play always succeeds.
     */
    private PlayState _state = PlayState.RESET;

    // == Listener
    private OnPlayStateChangedListener _listener;

    // == Volume
    private float _volume = 1f;

    //-------------------------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------------------------

    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    //-------------------------------------------------------------------------------------------
    // IPlayable
    //-------------------------------------------------------------------------------------------

    @Override
    public boolean play() {
        final boolean didPlay;

        // Playing is allowed from RESET or PAUSED; calling it while already PLAYING returns false
        // and sends no notification.
        if (_state != PlayState.PLAYING) {
            didPlay = true;

            _state = PlayState.PLAYING;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
        }
        else {
            didPlay = false;
        }

        return didPlay;
    }

    @Override
    public boolean pause() {
        boolean didPause;

        // Pause works only from PLAYING; pausing a RESET or PAUSED delegate returns false.
        if (_state == PlayState.PLAYING) {
            didPause = true;
            _state = PlayState.PAUSED;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
        }
        else {
            didPause = false;
        }

        return didPause;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        final boolean didReset;

        // Reset works from PLAYING or PAUSED and puts the delegate back where play can start
        // again.
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;
            didReset = true;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
        }
        else {
            didReset = false;
        }

        return didReset;
    }

    @Override
    public IPlayable.PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(IPlayable.OnPlayStateChangedListener listener) {
        // Replaces any previous listener; passing null stops notifications, since every dispatch
        // checks for null.
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float newVolume) {
        boolean didVolumeChange;

        // An out-of-range volume throws before any state changes, so the old volume stays in
        // place.
        if (newVolume < 0f || newVolume > 1f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 " +
                    "inclusive.");
        }

        // Uses exact float equality, so setting the same value again returns false; volume changes
        // never notify the listener.
        if (_volume != newVolume) {
            didVolumeChange = true;
            _volume = newVolume;
        }
        else {
            didVolumeChange = false;
        }

        return didVolumeChange;
    }

    @Override
    public float getVolume() {
        return _volume;
    }

}
