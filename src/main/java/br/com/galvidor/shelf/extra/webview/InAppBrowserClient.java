/*
 * Controls page loading for an in-app web view that shows a content element. When the element is
 * DynamicContent, request URIs are remapped through the migrated shared resources. Navigations
 * whose remapped URI is not resolvable are blocked, and subresource requests that map to a
 * different URI are served from the local file. An atomic flag, rearmed by onPageStarted and
 * consumed by onPageFinished, fires a single window.onAppear call per page load.
 */
package br.com.galvidor.shelf.extra.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient {

    private final ContentElement _contentElement;
    private final Map<String, SharedResource> _sharedResources;

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /** Indicates whether we can dispatch the 'onAppear' event to javascript. */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    /**
     * Constructor for {@link InAppBrowserClient}.
     *
     * @param contentElement the content element shown in the browser
     * @param migratedSharedResources the shared resources used to resolve request uris
     */
    public InAppBrowserClient(ContentElement contentElement, Map<String, SharedResource> migratedSharedResources) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentElement = contentElement;
        _sharedResources = migratedSharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean start = false;
        Uri newUri = Uri.parse(url);
        // Only DynamicContent elements get shared-resource remapping; other elements are judged on
        // the parsed URL as it is.
        if (_contentElement instanceof DynamicContent) {
            newUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, Uri.parse(url));
        }

        // Returning true stops the WebView from loading the URL itself; the remapped URI decides
        // this, while the log shows the original URL.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            start = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }
        return start;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {

        // Null tells the WebView to fetch the request normally, which is the result for
        // non-DynamicContent elements, unmapped URIs and missing files.
        WebResourceResponse response = null;

        if (_contentElement instanceof DynamicContent) {

            Uri uri = Uri.parse(request);
            Uri newUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, uri);

            // Reference comparison: a different Uri object is taken as a mapped local resource,
            // and the same object means no mapping.
            if (newUri != uri) {

                // The MIME type is derived from the remapped path and the body is declared as
                // UTF-8; the open stream is handed to the WebView.
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    File file = new File(newUri.getPath());
                    InputStream is = new FileInputStream(file);

                    if (is != null) {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }

                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }

        return response;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Fire an onAppear event to the page's javascript.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // compareAndSet lets only the first onPageFinished after a start send onAppear, even
            // if the callback fires more than once; the script calls window.onAppear only when the
            // page defines it.
            final String script = "(function() {\n" +
                    "    if (window.onAppear) { window.onAppear(); }\n" +
                    "})();";
            view.evaluateJavascript(script, null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Rearms the flag so the next finished load can send onAppear again.
        _canDispatchOnAppear.set(true);
    }
}
