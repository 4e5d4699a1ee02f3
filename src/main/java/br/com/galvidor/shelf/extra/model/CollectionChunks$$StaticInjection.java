/*
 * Sets the four static fields of CollectionChunks through Dagger's static injection. attach looks
 * up one binding per field type by its class-name key, and inject writes each binding's value into
 * the matching static field. attach must come before inject. Both the CollectionChunks constructor
 * and readObject call the static signal factory, so inject has to run before any CollectionChunks
 * is created or deserialized.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionChunks$$StaticInjection extends StaticInjection {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", CollectionChunks.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // These fields are static and shared by every CollectionChunks instance, so running inject
    // again replaces them for all instances at once.
    CollectionChunks._httpUtils = _httpUtils.get();
    CollectionChunks._settingsService = _settingsService.get();
    CollectionChunks._entityParser = _entityParser.get();
    CollectionChunks._signalFactory = _signalFactory.get();
  }
}
