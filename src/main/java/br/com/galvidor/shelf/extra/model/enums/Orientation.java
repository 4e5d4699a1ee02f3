package br.com.galvidor.shelf.extra.model.enums;

/**
 * Screen orientation; toString gives the lowercase name used in settings and analytics.
 */
public enum Orientation {
    /**
     * toString gives these lowercase values, not the constant names from name().
     */
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    private final String _value;

    Orientation(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return _value;
    }
}
