package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding{@code <}UriUtils{@code >} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Constructor and fields of UriUtils
 * </ul>
 */
public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {
  /**
   * Creates an unresolved Binding to inject the Constructor of {@link br.com.galvidor.shelf.extra.utils.UriUtils}
   * as well as its fields. Other requirements are usually resolved by the injector
   * on which get() is invoked.
   */
  public UriUtils$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get() makes a new instance.
    super("br.com.galvidor.shelf.extra.utils.UriUtils", "members/br.com.galvidor.shelf.extra.utils.UriUtils", false, UriUtils.class);
  }

  /**
   * Returns a new instance of {@link UriUtils}.
   */
  @Override
  public UriUtils get() {
    // UriUtils has no injected instance fields; its dependencies are static and are filled by
    // UriUtils$$StaticInjection.
    UriUtils result = new UriUtils();

    return result;
  }
}
