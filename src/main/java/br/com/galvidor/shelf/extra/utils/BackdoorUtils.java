/*
 * Loads key=value settings from a text file at the root of external storage into an in-memory map,
 * at most once per instance. Keys are lowercased and keys and values are trimmed on load.
 */
package br.com.galvidor.shelf.extra.utils;

import android.os.Environment;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackdoorUtils {

    /**
     * Resolved once, when the class loads, from the external storage directory at that moment.
     */
    private static final String BACKDOOR_FILE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";
    private Map<String, String> _settings = new HashMap<String, String>();
    private AtomicBoolean _isLoaded = new AtomicBoolean(false);

    @Inject
    public BackdoorUtils() {}

    public synchronized void loadBackdoorFile() {
        // The flag flips before the read, so a missing file or a read error still counts as loaded
        // and later calls do nothing. synchronized makes other callers wait until the first load
        // has finished.
        if(_isLoaded.compareAndSet(false, true)) {
            try {
                File backdoorFile = new File(BACKDOOR_FILE_PATH);

                if(backdoorFile.exists()) {
                    FileReader fileReader = new FileReader(backdoorFile);
                    BufferedReader reader = new BufferedReader(fileReader);

                    try {
                        String line = reader.readLine();
                        while(line != null) {
                            String key = getKeyFromLineEntry(line);
                            String value = getValueFromLineEntry(line);

                            // Lines without '=' are skipped, and a repeated key keeps the value
                            // from its last line; "Foo = bar" is stored as foo mapped to bar.
                            if(null != key && null != value) {
                                _settings.put(key.toLowerCase(), value);
                                DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
                            }

                            line = reader.readLine();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    } finally {
                        reader.close();
                    }
                }
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getKeyFromLineEntry(final String input) {
        int delimeterIndex = input.indexOf("=");
        return delimeterIndex > -1 ? input.substring(0, delimeterIndex).trim() : null;
    }

    /**
     * Everything after the first '=' is the value, so "a=b=c" gives "b=c", and "a=" gives an empty
     * value that is still stored.
     */
    private String getValueFromLineEntry(final String input) {
        int delimeterIndex = input.indexOf("=");
        return delimeterIndex > -1 && delimeterIndex < input.length() ? input.substring(delimeterIndex + 1).trim() : null;
    }
}
