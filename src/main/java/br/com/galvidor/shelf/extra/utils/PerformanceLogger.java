package br.com.galvidor.shelf.extra.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Records timing metrics of performance builds in memory and writes them on request to a CSV file
 * in the app's files folder.
 * <p>
 * timeStamp records the milliseconds since init (the app launch); startTimeStamp and
 * endTimeStamp with the same tag and message record the time between them.
 */
public class PerformanceLogger {
    /**
     * Separators callers put into messages before an entity id or a URL.
     */
    public static final String ENTITY_ID = " entityId: ";
    public static final String URL = " url: ";

    /**
     * While false nothing new is recorded; metrics already recorded are kept.
     */
    public static boolean isPerformanceLogEnabled = true;

    private static final String PERFORMANCE_LOG_FILE = "performance_log.csv";
    private static final String NETWORK_LOG_FILE = "network_log.csv";

    private static Context _context = null;
    /**
     * It is 0 until init, so a timeStamp before init counts from device boot.
     */
    private static long _initTime = 0;
    /**
     * Keys are tag and message joined, so ("ab", "c") and ("a", "bc") share an entry. A second
     * start with the same key replaces the first.
     */
    private static final Map<String, Long> _startTimes = new HashMap<String, Long>();
    private static final List<String> _entries = new ArrayList<String>();

    public static synchronized void init(Context context) {
        _context = context;
        _initTime = SystemClock.elapsedRealtime();
    }

    public static synchronized void timeStamp(String tag, String message) {
        if (isPerformanceLogEnabled) {
            // elapsedRealtime keeps counting through sleep and is not moved by changes to the wall
            // clock.
            addEntry(tag, message, SystemClock.elapsedRealtime() - _initTime);
        }
    }

    public static synchronized void startTimeStamp(String tag, String message) {
        if (isPerformanceLogEnabled) {
            _startTimes.put(tag + message, SystemClock.elapsedRealtime());
        }
    }

    /**
     * An end without a recorded start (for example one started while the log was disabled) records
     * nothing.
     */
    public static synchronized void endTimeStamp(String tag, String message) {
        // The start is removed even while the log is disabled, so it cannot pair with a later end.
        Long startTime = _startTimes.remove(tag + message);
        if (isPerformanceLogEnabled && startTime != null) {
            addEntry(tag, message, SystemClock.elapsedRealtime() - startTime);
        }
    }

    /**
     * Appends the recorded metrics to the log file and forgets them.
     */
    public static synchronized void writePerformanceMetricToFile() {
        // Entries are kept when the write fails and go out with the next call.
        if (appendLines(PERFORMANCE_LOG_FILE, _entries)) {
            _entries.clear();
        }
    }

    public static synchronized void deletePerformanceMetricFile() {
        File file = getLogFile(PERFORMANCE_LOG_FILE);
        if (file != null && file.exists() && !file.delete()) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "Unable to delete %s", file);
        }
    }

    /**
     * Appends the bytes the app has received and sent over the network since the device started.
     */
    public static synchronized void writeNetworkLog() {
        int uid = Process.myUid();
        List<String> lines = new ArrayList<String>();
        // The counters are totals since boot, so the difference between two logged lines gives the
        // traffic in between.
        lines.add(now() + ",NETWORK,rxBytes," + TrafficStats.getUidRxBytes(uid));
        lines.add(now() + ",NETWORK,txBytes," + TrafficStats.getUidTxBytes(uid));
        appendLines(NETWORK_LOG_FILE, lines);
    }

    private static void addEntry(String tag, String message, long milliseconds) {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "%s: %s %d ms", tag, message, milliseconds);
        // The message is quoted with inner quotes doubled, so commas and quotes in it keep the CSV
        // columns, e.g. say "hi" becomes "say ""hi""".
        _entries.add(now() + "," + tag + ",\"" + message.replace("\"", "\"\"") + "\"," + milliseconds);
    }

    private static String now() {
        // A new formatter each call, because SimpleDateFormat cannot be shared between threads.
        // The time is wall-clock time in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    private static File getLogFile(String name) {
        if (_context == null) {
            return null;
        }
        File dir = _context.getExternalFilesDir(null);
        return new File(dir != null ? dir : _context.getFilesDir(), name);
    }

    private static boolean appendLines(String fileName, List<String> lines) {
        File file = getLogFile(fileName);
        if (file == null) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "PerformanceLogger was not initialized");
            return false;
        }
        try {
            // Opened in append mode, so each write adds to the file and never replaces it.
            Writer writer = new FileWriter(file, true);
            try {
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Wrote %d lines to %s", lines.size(), file);
            return true;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Unable to write %s", file);
            return false;
        }
    }
}
