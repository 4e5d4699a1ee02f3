package br.com.galvidor.shelf.extra.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding{@code <}NetworkExecutor{@code >} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Constructor and fields of NetworkExecutor
 * </ul>
 */
public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {
  /**
   * Creates an unresolved Binding to inject the Constructor of {@link br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor}
   * as well as its fields. Other requirements are usually resolved by the injector
   * on which get() is invoked.
   */
  public NetworkExecutor$$InjectAdapter() {
    // The singleton flag keeps one pool of five threads for the whole graph.
    super("br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor", "members/br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
  }

  /**
   * Returns a new instance of {@link NetworkExecutor}.
   */
  @Override
  public NetworkExecutor get() {
    // Only constructs the executor; the core-thread timeout is set in the constructor.
    NetworkExecutor result = new NetworkExecutor();

    return result;
  }
}
