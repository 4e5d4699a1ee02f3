package br.com.galvidor.shelf.extra.articlemodel;

/**
 * The possible settings for orientation support for interactive pages
 */
public enum SupportedOrientations
{
    /**
     * Don't change orientation at all
     */
    NONE("never"),

    /**
     * Allow changing to either landscape or portrait orientation
     */
    BOTH("always"),

    /**
     * Allows changing to either landscape orientation (forward or reverse), but
     * not to portrait
     */
    LANDSCAPE_ONLY("landscape"),

    /**
     * Allows changing to either portrait orientation (forward or reverse), but
     * not to landscape
     */
    PORTRAIT_ONLY("portrait");

    @Override
    public String toString()
    {
        return _name;
    }

    private String _name;

    SupportedOrientations(String name)
    {
        _name = name;
    }

    /**
     * Matching ignores case and uses the serialized names, for example "always" for BOTH, not the
     * constant names. Null or unknown input throws.
     */
    public static SupportedOrientations fromString(String value)
    {
        if (value != null)
        {
            for (SupportedOrientations type : SupportedOrientations.values())
            {
                if (value.equalsIgnoreCase(type.toString()))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }
}
