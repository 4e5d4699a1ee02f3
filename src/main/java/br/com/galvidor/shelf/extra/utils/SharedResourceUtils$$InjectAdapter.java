/*
 * Lets the Dagger object graph build SharedResourceUtils: attach looks up the SettingsService
 * binding, getDependencies reports it for graph checks, and get passes its instance to the
 * constructor. attach must run before get, since settingsService stays null until then.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final  class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {
    private Binding<SettingsService> settingsService;

    public SharedResourceUtils$$InjectAdapter() {
        // The first key lets the class be provided, the members key serves member injection, and
        // true marks the binding as a singleton, matching the @Singleton class.
        super("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", "members/br.com.galvidor.shelf.extra.utils.SharedResourceUtils", true, SharedResourceUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", SharedResourceUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(settingsService);
    }

    @Override
    public SharedResourceUtils get() {
        SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
        return result;
    }
}
