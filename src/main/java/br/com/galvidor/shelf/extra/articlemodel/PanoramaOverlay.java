/*
 * Panorama overlay holding view limits, initial rotation, field-of-view bounds and six assets.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public class PanoramaOverlay extends Overlay
{
    /* public */
    public float upLimit = 0.f;
    public float downLimit = 0.f;
    public float leftLimit = 0.f;
    public float rightLimit = 0.f;
    public float rotX = 0.f;
    public float rotY = 0.f;
    /**
     * Starts at 55, within the default range of 0 to 100.
     */
    public float initialFieldOfView = 55.f;
    public float minFieldOfView = 0.f;
    public float maxFieldOfView = 100.f;
    public boolean useRectilinearFieldOfView = false;
    /**
     * Fixed at six slots, all null until filled.
     */
    public Asset assets[] = new Asset[6];

    public PanoramaOverlay(String elementId)
    {
        super(elementId);
    }
}
