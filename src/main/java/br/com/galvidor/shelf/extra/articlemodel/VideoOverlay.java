/*
 * Video overlay holding its location and playback options: in-context play, controls, autostart
 * with delay, hide when finished, and pausing.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay
{
    /* public */
    public Uri uri;
    public String source;
    public boolean playInContext = true;
    public boolean showControlsByDefault = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;

    public VideoOverlay(String elementId)
    {
        super(elementId);
    }
}
