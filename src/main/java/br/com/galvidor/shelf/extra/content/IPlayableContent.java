package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.content.delegates.IPlayable;

/**
 * An implementation of this interface indicates that a class either contains or is itself an IPlayable object.
 */
public interface IPlayableContent {
    /**
     * MediaPlaybackManager calls pause, release and reset on the result without a null check.
     */
    IPlayable getPlayDelegate();
}
