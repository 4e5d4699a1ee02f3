package br.com.galvidor.shelf.extra.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A <code>{@link dagger.internal.Binding}</code> implementation which
 * creates <code>WebViewUtils</code> instances through its {@code @Inject} constructor.
 */
public final class WebViewUtils$$InjectAdapter
        extends Binding<WebViewUtils> implements Provider<WebViewUtils>
{
  public WebViewUtils$$InjectAdapter()
  {
    // Final argument true marks the binding as a singleton, matching @Singleton on WebViewUtils.
    super("br.com.galvidor.shelf.extra.web.WebViewUtils", "members/br.com.galvidor.shelf.extra.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get()
  {
    // No members to inject, so the constructor alone builds the instance.
    WebViewUtils result = new WebViewUtils();
    return result;
  }
}
