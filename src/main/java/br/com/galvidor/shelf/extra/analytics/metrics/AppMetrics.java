/*
 * Builds the app-level metrics once, at construction: build flavor, viewer version, package name,
 * publication id and the app's display label, all keyed under "dps.app.".
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.ConfigurationUtils;

public class AppMetrics  extends AnalyticsMetrics  {


    /**
     * setData calls getPrefix from inside the constructor, which works because this static value
     * is set when the class loads, before any instance exists.
     */
    public static String APP_PREFIX = "dps.app.";

 public AppMetrics(String publicationId) {
        Context applicationContext = MainApplication.getAppContext();
        setData("viewerType", ConfigurationUtils.isDevelopmentBuild(applicationContext) ? "Development" : "Distribution");
        setData("viewerVer", MainApplication.getViewerVersion());

        String packageName = applicationContext.getPackageName();
        PackageManager packageManager = applicationContext.getPackageManager();
        setData("pubName", packageName);
        setData("pubId", publicationId);

        // If the package lookup fails, the failure is only logged and "pubTitle" stays absent
        // while the other entries are kept.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            setData("pubTitle", String.valueOf(packageManager.getApplicationLabel(applicationInfo)));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }

    @Override
    public String getPrefix() {
        return APP_PREFIX;
    }
}
