/*
 * Maps the image scaling modes to lowercase names for toString and fromString.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public enum ScalingBehavior
{
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    @Override
    public String toString()
    {
        return _name;
    }

    private String _name;

    ScalingBehavior(String name)
    {
        _name = name;
    }

    /**
     * Exact, case-sensitive content comparison: "none" gives NONE, but "None", null or unknown
     * text throws IllegalArgumentException.
     */
    public static ScalingBehavior fromString(CharSequence value)
    {
        if (value != null)
        {
            for (ScalingBehavior type : values())
            {
                if (type.toString().contentEquals(value))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
