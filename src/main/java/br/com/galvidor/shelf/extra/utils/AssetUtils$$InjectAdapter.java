package br.com.galvidor.shelf.extra.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AssetUtils}'s constructor.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.AssetUtils", "members/br.com.galvidor.shelf.extra.utils.AssetUtils", true, AssetUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The Context binding is requested by class name and must be provided elsewhere in the graph.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve the dependencies of the injected constructor.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor argument goes into getBindings, not the members set, because AssetUtils has
    // no injected fields.
    getBindings.add(context);
  }

  /**
   * Used internally to get the instance of the class we are binding.
   * Essentially this is a factory method for the class we are binding.
   */
  @Override
  public AssetUtils get() {
    // The Context is passed at construction, so it is never null-checked later.
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }
}
