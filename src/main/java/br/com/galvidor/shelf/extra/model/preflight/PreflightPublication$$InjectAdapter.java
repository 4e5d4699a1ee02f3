/*
 * Fills the three injected fields of an existing PreflightPublication: entity factory, network
 * executor and settings service. attach resolves each binding by key through the linker,
 * getDependencies reports all three as members dependencies, and injectMembers then copies each
 * value into the object. The class has no get method. The null provide key passed to the
 * superclass means this binding only injects members. Instances come from PreflightPublication's
 * own constructor or from deserialization, and in both cases init asks the application graph for
 * this injection.
 */
package br.com.galvidor.shelf.extra.model.preflight;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link PreflightPublication} which injects members
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication>
    implements MembersInjector<PreflightPublication> {

    private Binding<EntityFactory> _entityFactory;
    private Binding<NetworkExecutor> _netExecutor;
    private Binding<SettingsService> _settingsService;

    public PreflightPublication$$InjectAdapter() {
        // A null first key means no provider binding is registered, only the members key.
        super(null, "members/br.com.galvidor.shelf.extra.model.preflight.PreflightPublication", false,
            PreflightPublication.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _entityFactory =
            (Binding<EntityFactory>)
            linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory",
                PreflightPublication.class, getClass().getClassLoader());
        _netExecutor =
            (Binding<NetworkExecutor>)
            linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor",
                PreflightPublication.class, getClass().getClassLoader());
        _settingsService =
            (Binding<SettingsService>)
            linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService",
                PreflightPublication.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_netExecutor);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public void injectMembers(PreflightPublication object) {
        // All three fields must be set before the object's constructor goes on, because it reads
        // the settings service right after init returns.
        object._entityFactory = _entityFactory.get();
        object._netExecutor = _netExecutor.get();
        object._settingsService = _settingsService.get();
    }

}
