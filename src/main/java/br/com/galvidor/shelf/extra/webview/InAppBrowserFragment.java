/*
 * Shows a web page inside the app, creating its WebView only once per fragment instance. The first
 * onCreateView reads the activity's intent and uses the extras to look up content and shared
 * resources in the database. From these it builds the page client, sends file downloads to an
 * external handler, and loads the "url" extra. Later onCreateView calls return the same WebView
 * after detaching it from its old parent. onDestroy destroys the WebView and clears the field, so
 * the next onCreateView builds a fresh one.
 */
package br.com.galvidor.shelf.extra.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.web.WebViewUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows the URL its activity was started with in a WebView. The activity's extras name the
 * content the link came from ("articleId" or "dynamicBannerId") and its shared resources
 * ("sharedResourceIds"), so links into the content's shared resources resolve. The fragment is
 * retained, and keeps its WebView across configuration changes.
 */
public class InAppBrowserFragment extends Fragment {
    @Inject WebViewUtils _webViewUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject WebViewClientFactory _webViewClientFactory;

    /**
     * Null before the first onCreateView and after onDestroy; a non-null value means the view
     * already exists and is reused as it is.
     */
    private WebView _webView = null;

    public InAppBrowserFragment() {
        super();
        // Injection runs in the constructor, so the three injected fields are set before
        // onCreateView reads them; the application graph must already exist.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_webView == null) {
            Intent intent = getActivity().getIntent();

            _webView = new WebView(getActivity());
            _webViewUtils.applyViewerConfig(_webView, true);
            // The content may be null and the map may be empty when the extras are missing or the
            // lookups fail; the client is built with whatever was found.
            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(findContent(intent), findSharedResources(intent)));
            // Files the WebView cannot show go to an app that can
            _webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    _externalIntentHandler.handleUri(Uri.parse(url));
                }
            });

            // Without a "url" extra the error is logged and the WebView is still returned, blank.
            String url = intent.getStringExtra("url");
            if (url != null) {
                _webView.loadUrl(url);
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "In-app browser started without a url");
            }
        } else if (_webView.getParent() != null) {
            // The retained WebView still sits in the old activity's container
            ((ViewGroup) _webView.getParent()).removeView(_webView);
        }

        // A view that still has a parent cannot be added to a new container, so the old-parent
        // removal above must come first.
        return _webView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_webView != null) {
            _webView.destroy();
            // Clearing the field makes a later onCreateView build a new WebView instead of
            // returning a destroyed one.
            _webView = null;
        }
    }

    /**
     * The article id wins when both extras are present. The result is null when neither extra is
     * set, when no row has that id, or when the query throws; the throw is only logged.
     */
    private DynamicContent findContent(Intent intent) {
        DynamicContent content = null;
        try {
            if (intent.hasExtra("articleId")) {
                content = Article.getDao().queryForId(intent.getStringExtra("articleId"));
            } else if (intent.hasExtra("dynamicBannerId")) {
                content = DynamicBanner.getDao().queryForId(intent.getStringExtra("dynamicBannerId"));
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to load the content of the in-app browser");
        }
        return content;
    }

    /**
     * The shared resources by entity id.
     */
    private Map<String, SharedResource> findSharedResources(Intent intent) {
        // The map is keyed by each resource's entity id, not by the id it was queried with. Ids
        // that find no row are skipped, and a repeated entity id keeps the last resource found. An
        // SQLException stops the loop but keeps the resources loaded before it.
        Map<String, SharedResource> sharedResources = new HashMap<String, SharedResource>();
        // A missing extra gives a null array here, and the method returns an empty map.
        String[] ids = intent.getStringArrayExtra("sharedResourceIds");
        if (ids != null) {
            try {
                for (String id : ids) {
                    SharedResource sharedResource = SharedResource.getDao().queryForId(id);
                    if (sharedResource != null) {
                        sharedResources.put(sharedResource.getEntityId(), sharedResource);
                    }
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to load the shared resources of the in-app browser");
            }
        }
        return sharedResources;
    }
}
