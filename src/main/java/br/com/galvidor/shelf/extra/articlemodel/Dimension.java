package br.com.galvidor.shelf.extra.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Value type representing a 2-dimensional size
 */
public class Dimension implements Serializable
{
    /**
     * This value is also written as the first long of the custom stream format below.
     */
    private static final long serialVersionUID = 1L;

    /* public static final */
    public static final Dimension NULL = new Dimension();

    /* public */
    public int width;
    public int height;

    /**
     * The default constructor that creates a new <code>Dimension</code> with
     * <code>(0,0)</code> as its width and height.
     */
    public Dimension()
    {
        this(0, 0);
    }

    /**
     * Constructs a <code>Dimension</code> with the specified width and height.
     *
     * @param w the width
     * @param h the height
     */
    public Dimension(int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * Indicates whether the <code>Dimension</code> is "null" – that is, whether the
     * width and height are both <code>0</code>.
     *
     * @return <code>true</code> if the <code>Dimension</code> is null, otherwise
     * <code>false</code>
     */
    public boolean isNull()
    {
        // A size like 0x5 is neither null nor valid.
        return (width == 0 && height == 0);
    }

    /**
     * Indicates whether the <code>Dimension</code> is valid – that is, whether the
     * width and height are both positive non-null values (<code>width &gt; 0</code>
     * and <code>height &gt; 0</code>).
     *
     * @return <code>true</code> if the <code>Dimension</code> is valid, otherwise
     * <code>false</code>
     */
    public boolean isValid()
    {
        return width > 0 && height > 0;
    }

    /**
     * Checks whether two sizes are equal. Two size objects are equal if they
     * represent the same width and height. Comparing a <code>Dimension</code>
     * object to anything that isn't a <code>Dimension</code> object returns
     * <code>false</code>.
     *
     * @param obj the object to compare
     * @return <code>true</code> if the objects are equal, <code>false</code>
     * otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        // A null argument fails instanceof, so equals returns false for it.
        if (obj instanceof Dimension)
        {
            Dimension other = (Dimension)obj;
            return (other == this) || (width == other.width && height == other.height);
        } else
            return false;
    }

    /**
     * Returns a hash code based on the data values in this object. Objects with
     * identical data values have the same hash code.
     *
     * @return a hash code for this object
     */
    @Override
    public int hashCode()
    {
        // For example, 3x4 hashes to 3*37+4 = 115. Large values wrap on int overflow, which is
        // harmless for a hash.
        int result = width;
        result *= 37;
        result += height;

        return result;
    }

    /**
     * Converts the <code>Dimension</code> to a <code>String</code> representation of
     * the form <code>"<i>width</i>x<i>height</i>"</code>.
     *
     * @return a <code>String</code> that represents this object
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        // For example, width 3 and height 4 format as "3x4".
        return String.format("%dx%d", width, height);
    }

    /**
     * The stream layout is one long, then width, then height. readObject must read the fields in
     * exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeLong(serialVersionUID);
        out.writeInt(width);
        out.writeInt(height);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The stored version long is read and then discarded, so that the two ints that follow
        // line up.
        in.readLong();

        width = in.readInt();
        height = in.readInt();
    }
}
