package br.com.galvidor.shelf.extra.articlemodel.parser;

/**
 * The kind of file an asset element names; each maps to one articlemodel Asset class.
 */
enum AssetType
{
    /**
     * The name fromString matches, ignoring case, and toString gives back, so the two round-trip.
     */
    RASTER("raster"),
    PDF("pdf"),
    HTML("html");

    private final String _name;

    AssetType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Case-insensitive; null gives RASTER, the default of an asset without a type.
     */
    static AssetType fromString(String value)
    {
        if (value == null)
            return RASTER;
        // Any other value, including an empty one, throws.
        for (AssetType type : values())
            if (type._name.equalsIgnoreCase(value))
                return type;
        throw new IllegalArgumentException("Unknown asset type " + value);
    }
}
