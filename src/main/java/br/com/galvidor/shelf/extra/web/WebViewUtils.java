/*
 * Configures a WebView for viewing content. applyViewerConfig turns on DOM storage, databases and
 * JavaScript, sets up HTML5 AppCache according to enableCaching, and ties remote web-contents
 * debugging to whether the application is built debuggable. It keeps no state, so the single
 * injected instance can serve any number of views.
 */
package br.com.galvidor.shelf.extra.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.galvidor.shelf.extra.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils
{
  @Inject
  public WebViewUtils()
  {
  }

  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  public void applyViewerConfig(WebView webview, boolean enableCaching)
  {
    WebSettings settings = webview.getSettings();

    // Enable DOM storage and databases
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // Enable JavaScript
    settings.setJavaScriptEnabled(true);

    // With caching off, pages are always fetched from the network (LOAD_NO_CACHE) and AppCache is
    // disabled; with caching on, AppCache is stored under the application's cache directory.
    if (enableCaching)
    {
      // Enable caching for HTML5 AppCache
      settings.setAppCachePath(MainApplication.getApplication().getCacheDir().getAbsolutePath());
      settings.setAppCacheEnabled(true);
    }
    else
    {
      // Don't use the cache
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setAppCacheEnabled(false);
    }

    //turning on inspector on Chrome for debuggable builds
    boolean debuggable = (MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // The flag test is true only when FLAG_DEBUGGABLE is set. The call is static, so it applies to
    // every WebView in the process, not only this one.
    WebView.setWebContentsDebuggingEnabled(debuggable);
  }
}
