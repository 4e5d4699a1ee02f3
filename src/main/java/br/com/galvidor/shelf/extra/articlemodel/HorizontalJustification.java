/*
 * Maps the three horizontal justification modes to lowercase text names, used by toString and
 * parsed back by fromString.
 */
package br.com.galvidor.shelf.extra.articlemodel;

/**
 * Horizontal justification modes for <code>ImageOverlay</code>
 */
public enum HorizontalJustification
{
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    @Override
    public String toString()
    {
        return _name;
    }

    private String _name;

    HorizontalJustification(String name)
    {
        _name = name;
    }

    /**
     * Compares the exact, case-sensitive content, so "left" gives LEFT while "Left", null or
     * unknown text throws IllegalArgumentException.
     */
    public static HorizontalJustification fromString(CharSequence value)
    {
        if (value != null)
        {
            for (HorizontalJustification hj : HorizontalJustification.values())
            {
                // contentEquals accepts any CharSequence, such as a StringBuilder, without first
                // converting it to a String.
                if (hj.toString().contentEquals(value))
                    return hj;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
