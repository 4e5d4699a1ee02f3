/*
 * Hands out InAppBrowserClient instances and passes the dynamic content and shared-resource map
 * straight to each new client. @Singleton keeps one factory per graph, and the factory holds no
 * state.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides WebViewClient implementations to consuming web views.
 */
@Singleton
public class WebViewClientFactory {

    @Inject public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient(final DynamicContent dynamicContent, final Map<String, SharedResource> sharedResources) {
        return new InAppBrowserClient(dynamicContent, sharedResources);
    }
}
