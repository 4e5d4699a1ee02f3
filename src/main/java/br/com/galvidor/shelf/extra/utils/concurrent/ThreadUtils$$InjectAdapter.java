package br.com.galvidor.shelf.extra.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding{@code <}ThreadUtils{@code >} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Constructor and fields of ThreadUtils
 * </ul>
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  /**
   * Creates an unresolved Binding to inject the Constructor of {@link br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils}
   * as well as its fields. Other requirements are usually resolved by the injector
   * on which get() is invoked.
   */
  public ThreadUtils$$InjectAdapter() {
    // The singleton flag lets every injection point share one instance.
    super("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", "members/br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  /**
   * Returns a new instance of {@link ThreadUtils}.
   */
  @Override
  public ThreadUtils get() {
    // Constructing ThreadUtils sets nothing up; the UI handler and the map are static.
    ThreadUtils result = new ThreadUtils();

    return result;
  }
}
