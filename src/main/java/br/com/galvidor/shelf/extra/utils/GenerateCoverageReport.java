package br.com.galvidor.shelf.extra.utils;

import android.content.Context;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Debug tool: writes the code coverage data collected so far to "coverage.ec" in the app's files
 * folder. The data comes from the JaCoCo runtime of an instrumented build, reached by reflection
 * so that other builds need no coverage library; in a build without it nothing is written.
 */
public class GenerateCoverageReport {
    private static final String COVERAGE_FILE = "coverage.ec";

    public static void write() {
        Context context = MainApplication.getAppContext();
        // getExternalFilesDir gives null while external storage is unavailable; the internal files
        // folder is used then.
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir != null ? dir : context.getFilesDir(), COVERAGE_FILE);

        try {
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            // false leaves the collected data in place, so each write holds everything since the
            // start and not just the part since the last write.
            byte[] data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);

            // Opened without append, so each call replaces the previous file.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            DpsLog.i(DpsLogCategory.UTILS, "Code coverage data written to %s", file);
        } catch (ClassNotFoundException e) {
            DpsLog.w(DpsLogCategory.UTILS, "This build is not instrumented for code coverage; nothing written");
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.UTILS, e, "Unable to write code coverage data to %s", file);
        }
    }
}
