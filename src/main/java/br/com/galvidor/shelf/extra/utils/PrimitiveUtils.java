package br.com.galvidor.shelf.extra.utils;

/**
 * Unboxes descriptor values, giving the primitive default when a value is missing.
 */
public class PrimitiveUtils {

    public static boolean safeAssign(Boolean value) {
        return safeAssign(value, false);
    }

    public static boolean safeAssign(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int safeAssign(Integer value) {
        // A missing value and an explicit 0 come out the same.
        return value != null ? value : 0;
    }

    public static float safeAssign(Float value) {
        return value != null ? value : 0f;
    }
}
