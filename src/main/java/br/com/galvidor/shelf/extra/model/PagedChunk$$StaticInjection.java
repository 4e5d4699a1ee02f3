/*
 * Assigns PagedChunk's six static service fields, which every instance shares for HTTP paging,
 * parsing, settings, signals and its DAO. attach resolves each binding through the Linker and must
 * run first, and inject then copies the provided values into the class.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * See {@link PagedChunk}
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  /**
   * Must run before any PagedChunk is constructed. The elements-added signal initializer calls the
   * static signal factory, and getDao calls the persistence manager on its first use, so either
   * call would throw while its field is still null.
   */
  @Override public void inject() {
    PagedChunk._exceptionUtils = _exceptionUtils.get();
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._signalFactory = _signalFactory.get();
    // Replacing the persistence manager in a later inject call does not affect a DAO that getDao
    // has already cached in the static _dao field.
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
