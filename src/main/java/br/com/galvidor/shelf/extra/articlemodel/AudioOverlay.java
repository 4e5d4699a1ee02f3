/*
 * Describes an audio overlay: its sound location and source, asset lists for play and pause
 * visuals, and autostart and background-playback settings.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
    /* public */
    public Uri uri;
    public String source;
    /**
     * Both asset lists stay null until assigned, since the constructor creates neither.
     */
    public List<Asset> playAssets;
    public List<Asset> pauseAssets;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean continuePlayingInBackground = false;

    public AudioOverlay(String elementId)
    {
        super(elementId);
    }
}
