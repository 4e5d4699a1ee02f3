/*
 * Contract for playback control over the states RESET, PLAYING and PAUSED. Transition methods
 * return whether the state changed, and a single listener receives the content and its new state.
 * Volume is a float between mute and maximum.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import br.com.galvidor.shelf.extra.content.IPlayableContent;

public interface IPlayable {

    //-------------------------------------------------------------------------------------------
    // Enums
    //-------------------------------------------------------------------------------------------

    enum PlayState {RESET, PLAYING, PAUSED}

    //-------------------------------------------------------------------------------------------
    // Interfaces
    //-------------------------------------------------------------------------------------------

    interface OnPlayStateChangedListener {

        /**
         * In ContentPlayDelegate, this is called only after the state has been updated, and only
         * when it actually changed.
         */
        void onPlayStateChange(IPlayableContent content, PlayState newState);

    }

    //-------------------------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------------------------

    boolean play();

    /**
     * In ContentPlayDelegate, pause succeeds only from PLAYING.
     */
    boolean pause();

    /**
     * Reset to the beginning of the content.
     */
    boolean reset();

    PlayState getPlayState();

    void release();

    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * Change the view's absolute volume.
     * @param volume Value 0f - 1f (mute - max volume)
     */
    boolean changeVolume(float volume);

    float getVolume();

}
