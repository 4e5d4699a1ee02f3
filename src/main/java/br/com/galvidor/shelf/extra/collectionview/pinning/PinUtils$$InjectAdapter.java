package br.com.galvidor.shelf.extra.collectionview.pinning;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that builds PinUtils through its two-argument constructor. IS_SINGLETON lets the
 * graph reuse one instance. It has no members to inject, so it implements Provider but not
 * MembersInjector.
 */
public final class PinUtils$$InjectAdapter extends Binding<PinUtils> implements Provider<PinUtils> {
  private Binding<SettingsService> settingsService;
  private Binding<BitmapFactory> bitmapFactory;

  public PinUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", IS_SINGLETON, PinUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Both bindings must be resolved here before get can call them.
    settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in getBindings, not injectMembersBindings, because they are constructor arguments
    // needed at get time.
    getBindings.add(settingsService);
    getBindings.add(bitmapFactory);
  }

  @Override
  public PinUtils get() {
    // Arguments are passed in the constructor's order: settings service first, bitmap factory
    // second.
    PinUtils result = new PinUtils(settingsService.get(), bitmapFactory.get());
    return result;
  }

}
