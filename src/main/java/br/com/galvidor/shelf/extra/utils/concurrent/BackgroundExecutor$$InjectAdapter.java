package br.com.galvidor.shelf.extra.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding{@code <}BackgroundExecutor{@code >} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Constructor and fields of BackgroundExecutor
 * </ul>
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  /**
   * Creates an unresolved Binding to inject the Constructor of {@link br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor}
   * as well as its fields. Other requirements are usually resolved by the injector
   * on which get() is invoked.
   */
  public BackgroundExecutor$$InjectAdapter() {
    // The true flag makes the binding a singleton, so every injection point shares one thread
    // pool.
    super("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", "members/br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  /**
   * Returns a new instance of {@link BackgroundExecutor}.
   */
  @Override
  public BackgroundExecutor get() {
    // No members to inject; the pool is created by the field initializer during construction.
    BackgroundExecutor result = new BackgroundExecutor();

    return result;
  }
}
