package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding{@code <}ViewUtils{@code >} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Constructor and fields of ViewUtils
 * </ul>
 */
public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils> implements Provider<ViewUtils> {
  /**
   * Creates an unresolved Binding to inject the Constructor of {@link br.com.galvidor.shelf.extra.utils.ViewUtils}
   * as well as its fields. Other requirements are usually resolved by the injector
   * on which get() is invoked.
   */
  public ViewUtils$$InjectAdapter() {
    // The true flag marks ViewUtils as a singleton, so the injector keeps a single instance rather
    // than calling get() per request.
    super("br.com.galvidor.shelf.extra.utils.ViewUtils", "members/br.com.galvidor.shelf.extra.utils.ViewUtils", true, ViewUtils.class);
  }

  /**
   * Returns a new instance of {@link ViewUtils}.
   */
  @Override
  public ViewUtils get() {
    // ViewUtils has no injected fields, so constructing it is all that is needed.
    ViewUtils result = new ViewUtils();

    return result;
  }
}
