/*
 * Maps a requested URL to a bundled Cordova script under www/ when the URL ends with a known
 * plugin file name. The name list is built once, on the first lookup, from cordova.js,
 * cordova_plugins.js and each "file" entry read from the plugin manifest in the app's assets.
 * Later calls only scan the list.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsPluginJSInterceptor {

    private static List<String> _pluginJSList = new ArrayList<>();
    private static final Pattern _pattern = Pattern.compile("\"file\": ");
    /**
     * Reused for every manifest line by resetting it, rather than creating a new matcher each
     * time.
     */
    private static final Matcher _matcher = _pattern.matcher("");

    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor() {
    }

    /**
     * Returns the asset path for the first listed name the URI ends with, or null when none
     * matches; a URI ending in cordova.js yields www/cordova.js.
     */
    public String getPluginJSAssetPath(final String requestUri) {
        initialize();
        for (String pluginFile : _pluginJSList) {
            if (requestUri.endsWith(pluginFile)) {
                return "www/" + pluginFile;
            }
        }
        return null;
    }

    private synchronized void initialize() {
        // getAndSet sets the flag before reading, so a failed read is not retried and the list
        // keeps whatever was added before the failure.
        if (!_initialized.getAndSet(true)) {
            InputStream is = null;
            try {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");

                is = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        _matcher.reset(line);
                        // For a line "file": "plugins/a/b.js", the match ends after the space, so
                        // the substring below yields plugins/a/b.js.
                        if (_matcher.find()) {
                            // skip the opening quote and drop the closing quote and comma
                            String pluginPath = line.substring(_matcher.end() + 1, line.length() - 2);
                            _pluginJSList.add(pluginPath);
                        }
                    }
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }

}
