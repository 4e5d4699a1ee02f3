// Stand-in for the PDF reader SDK's native library loader: a plain stand-in of a renderer.
package com.adobe.reader;

public class JNIInitializer {

    /** The stand-in renders through the framework and loads no native library, so it is always ready. */
    public static boolean ensureInit(String libraryPath) {
        return true;
    }
}
