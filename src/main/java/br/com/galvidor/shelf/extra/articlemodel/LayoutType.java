/*
 * Maps the vertical and horizontal layout kinds to text names for toString and fromString.
 */
package br.com.galvidor.shelf.extra.articlemodel;

/**
 * Specifies the layout structure
 */
public enum LayoutType
{
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    @Override
    public String toString()
    {
        return _name;
    }

    private String _name;

    LayoutType(String name)
    {
        _name = name;
    }

    /**
     * Ignores case, so "Vertical" and "VERTICAL" both give VERTICAL; null or any other text throws
     * IllegalArgumentException.
     */
    public static LayoutType fromString(String value)
    {
        if (value != null)
        {
            for (LayoutType type : LayoutType.values())
            {
                if (value.equalsIgnoreCase(type.toString()))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }
}
