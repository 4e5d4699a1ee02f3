/*
 * Maps the three vertical justification modes to lowercase names for toString and fromString.
 */
package br.com.galvidor.shelf.extra.articlemodel;

/**
 * Vertical justification modes for <code>ImageOverlay</code>
 */
public enum VerticalJustification
{
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    @Override
    public String toString()
    {
        return _name;
    }

    private String _name;

    VerticalJustification(String name)
    {
        _name = name;
    }

    /**
     * Exact, case-sensitive content comparison: "top" gives TOP, but "Top", null or unknown text
     * throws IllegalArgumentException.
     */
    public static VerticalJustification fromString(CharSequence value)
    {
        if (value != null)
        {
            for (VerticalJustification vj : VerticalJustification.values())
            {
                // contentEquals accepts any CharSequence, such as a StringBuilder.
                if (vj.toString().contentEquals(value))
                    return vj;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
