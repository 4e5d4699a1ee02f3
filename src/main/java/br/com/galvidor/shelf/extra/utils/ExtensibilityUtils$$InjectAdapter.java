/*
 * Provides ExtensibilityUtils and can also inject an existing instance. get calls the empty
 * constructor and then fills the package-level _preferencesService field through injectMembers.
 * attach must link that binding first. getDependencies reports it as a member dependency only,
 * because the constructor takes no arguments.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ExtensibilityUtils}.
 */
public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements Provider<ExtensibilityUtils>, MembersInjector<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.ExtensibilityUtils", "members/br.com.galvidor.shelf.extra.utils.ExtensibilityUtils", true, ExtensibilityUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked") // Skipping checks for the lookups, since we know they are right
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", ExtensibilityUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a member dependency, since the constructor needs nothing from the graph.
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public ExtensibilityUtils get() {
    ExtensibilityUtils result = new ExtensibilityUtils();
    // Without this step, isExtensibilityEnabled would dereference a null _preferencesService on
    // its first call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtensibilityUtils object) {
    object._preferencesService = _preferencesService.get();
  }

}
