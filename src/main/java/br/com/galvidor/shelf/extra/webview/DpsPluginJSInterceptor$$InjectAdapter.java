/*
 * Lets Dagger create the plugin script interceptor as a singleton through its no-argument
 * constructor; there are no dependencies or fields to inject, so get simply constructs it.
 */
package br.com.galvidor.shelf.extra.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {
  public DpsPluginJSInterceptor$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.webview.DpsPluginJSInterceptor", "members/br.com.galvidor.shelf.extra.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
  }

  @Override
  public DpsPluginJSInterceptor get() {
    DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
    return result;
  }
}
