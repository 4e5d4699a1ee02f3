/*
 * Provides WebViewClientFactory through Dagger by calling its no-argument constructor. The true
 * flag marks the binding as a singleton, so the graph can reuse one instance.
 */
package br.com.galvidor.shelf.extra.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link WebViewClientFactory} instances.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory>
    implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.webview.WebViewClientFactory", "members/br.com.galvidor.shelf.extra.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }

}
