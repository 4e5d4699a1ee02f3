/*
 * Opens URIs and intents in other apps, using the application's current activity as the context.
 * handleUriWithAnalytics records link clicks with the tracker and then calls handleUri. handleUri
 * builds intents based on the URI kind and mime type and passes each one through handleIntent.
 * handleIntent fails when no current activity exists. The private overload starts an intent only
 * when the package manager lists at least one activity for it.
 */
package br.com.galvidor.shelf.extra.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.articlemodel.parser.OverlayType;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler
{
    @Inject AnalyticsTracker _tracker;
    /**
     * Handles a URI and sends off tracking calls as necessary
     * 
     * @param uri the URI to handle
     * @param overlayName the name of the overlay
     * @param overlayType the type of overlay
     * @return true if an activity was able to be found
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType)
    {
        if(UriUtils.isHttpUri(uri))
        {
            // Only URIs accepted by UriUtils.isHttpUri are tracked, and tracking happens before
            // handling, whether or not it succeeds.
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }

        return handleUri(uri);
    }

    public boolean handleUri(Uri uri)
    {      
        boolean isExternalLinkHandledWithSuccess = false;
        // May be null. The HTML branch checks for null, but the else branch passes it unchanged to
        // setDataAndType for file URIs.
        String mimeType = UriUtils.getMimeType(uri);

        //If URI is referencing local file which is HTML
        if(UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(uri, mimeType);
            // A local file whose mime type lowercases to contain "html", such as "text/HTML", is
            // sent to these two named browser activities instead of a generic viewer.
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent builtinIntent = new Intent(Intent.ACTION_VIEW);
            builtinIntent.setDataAndType(uri, mimeType);
            builtinIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuit evaluation tries the stock browser only when the Chrome intent fails.
            // If both fail, there is no generic fallback and the result is false.
            if (handleIntent(chromeIntent) || handleIntent(builtinIntent))
            {
                isExternalLinkHandledWithSuccess = true;
            }
        }
        else
        {
            Intent defaultIntent = new Intent();
            defaultIntent.setAction(android.content.Intent.ACTION_VIEW);

            if (UriUtils.isFileUri(uri))
            {
                defaultIntent.setDataAndType(uri, mimeType);
            }
            else
            {
                // Non-file URIs carry only data, so activity matching depends on the URI itself,
                // with no explicit type.
                defaultIntent.setData(uri);
            }

            if (handleIntent(defaultIntent))
            {
                isExternalLinkHandledWithSuccess = true;
            }
        }

        if(!isExternalLinkHandledWithSuccess)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW,"No available activity for %s", uri);
        }

        return isExternalLinkHandledWithSuccess;
    }

    public boolean handleIntent(Intent intent)
    {
        boolean isHandledWithSuccess = false;
        // This is the activity that DpsActivity.onStart registered; it is null when none is
        // current, for example after the last one was destroyed.
        Context context = MainApplication.getCurrentActivity();

        if (context == null)
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        }
        else
        {
            isHandledWithSuccess = handleIntent(intent, context);
        }

        return isHandledWithSuccess;
    }

    private boolean handleIntent(Intent intent, Context context)
    {
        boolean isHandledWithSuccess = false;
        // Flag 0 lists all activities matching the intent, with no extra filtering.
        List<ResolveInfo> res = context.getPackageManager()
                .queryIntentActivities(intent, 0);

        if(res != null && !res.isEmpty())
        {
            try {
                context.startActivity(intent);        
            }
            catch (ActivityNotFoundException e) 
            {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }

            // Set after the try block, so true is returned whenever a match was listed, even if
            // startActivity threw.
            isHandledWithSuccess = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,"No activities available that can perform intent: " + intent.getDataString());
        }

        return isHandledWithSuccess;
    }

    @Inject public ExternalIntentHandler()
    {
        // Instances created directly with new still get _tracker, because the constructor requests
        // injection from the application graph itself.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
