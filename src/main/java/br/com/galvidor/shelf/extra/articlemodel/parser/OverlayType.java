/*
 * Overlay kinds, each tied to the tag that toString returns and that fromString matches.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

public enum OverlayType {
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    OverlayType(String name) { _name = name; }

    @Override
    public String toString() { return _name; }

    /**
     * Performs an exact, case-sensitive linear search. "360" gives IMAGE_SEQUENCE and "scrollable
     * frame" gives SCROLLABLE_FRAME, while "Image" or null throws IllegalArgumentException.
     */
    public static OverlayType fromString(String s) {
        if (s != null) {
            for (OverlayType t: values()) {
                if (s.equals(t.toString())) {
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
