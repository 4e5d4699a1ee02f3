package br.com.galvidor.shelf.extra.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about how the app was built.
 */
public class ConfigurationUtils {

    /**
     * A debuggable build counts as a development build.
     */
    public static boolean isDevelopmentBuild(Context context) {
        // Checks the debuggable bit in the installed app's flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
