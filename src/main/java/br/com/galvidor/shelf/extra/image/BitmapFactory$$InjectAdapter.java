/*
 * Dagger provider binding for the singleton BitmapFactory. attach requests the FileUtils,
 * BitmapUtils, BitmapPool and MemoryManager bindings from the Linker. getDependencies lists all
 * four as constructor dependencies, and get builds a BitmapFactory from their current values.
 * attach must run before get, or every binding field is still null.
 */
package br.com.galvidor.shelf.extra.image;

import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the provider for {@link br.com.galvidor.shelf.extra.image.BitmapFactory}.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapUtils> bitmapUtils;
  private Binding<BitmapPool> bitmapPool;
  private Binding<MemoryManager> memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // Both a provide key and a members key are given, and true marks the binding as singleton,
    // matching the class's @Singleton annotation.
    super("br.com.galvidor.shelf.extra.image.BitmapFactory", "members/br.com.galvidor.shelf.extra.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapPool = (Binding<BitmapPool>) linker.requestBinding("br.com.galvidor.shelf.extra.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    memoryManager = (Binding<MemoryManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into getBindings rather than injectMembersBindings because they are passed to the
    // constructor, not set on fields.
    getBindings.add(fileUtils);
    getBindings.add(bitmapUtils);
    getBindings.add(bitmapPool);
    getBindings.add(memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // The argument order must match the @Inject constructor's parameter order, since several
    // parameters could be confused by position.
    BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
    return result;
  }

}
