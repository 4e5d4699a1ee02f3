/*
 * Slideshow overlay settings, with defaults for cross-fading, auto start, looping, and tap and
 * swipe input. It also holds the slideshow's assets and a layout of display bounds and buttons.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2f;
    public boolean autoPlayStopAtLast = false;

    /**
     * LinkedHashMap keeps the assets in insertion order when they are iterated.
     */
    public LinkedHashMap<String,Asset> assets;
    public Layout layout;

    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    /**
     * Holds a button's bounds, its stop flag, and its selected, default and target ids as strings.
     */
    static final class Button {
        public Rect bounds;
        public String selectedId;
        public String defaultId;
        public boolean stopEnabled;
        public String targetId;
    }

    public SlideshowOverlay(String id) { super(id); }
}
