/*
 * Fills the injected fields of ManifestJsonParseOperation through Dagger's linker. attach looks up
 * one binding for each of the six dependencies by its class-name key, plus a members binding for
 * the Operation superclass. getDependencies reports all seven to the graph. injectMembers copies
 * an instance from each binding into the target's package-private fields. attach must run before
 * injectMembers, because every binding field stays null until it does.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements MembersInjector<ManifestJsonParseOperation> {

    private Binding<EntityFactory> _entityFactory;
    private Binding<HttpUtils> _httpUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SettingsService> _settingsService;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    private Binding<Operation> _operation;

    public ManifestJsonParseOperation$$InjectAdapter() {
        // The provide key is null and only a members key is given, so this adapter can inject an
        // existing instance but offers no way to construct one; false marks it as not a singleton.
        super(null, "members/br.com.galvidor.shelf.extra.operation.download.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
    }

    /**
     * Used to resolve the bindings.
     */
    @Override
    public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());

        // The "members/" prefix asks for the superclass's field injector rather than an instance;
        // mustHaveInjections false lets Operation have no injected fields, and library true keeps
        // the binding from being reported as unused.
        _operation = (Binding<Operation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    /**
     * Used to resolve the transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, since all
        // of them feed field injection and none is needed to construct the object.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_networkUtils);

        injectMembersBindings.add(_operation);
    }

    /**
     * Inject the bindings in to the given instance.
     */
    @Override
    public void injectMembers(ManifestJsonParseOperation object) {
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._networkUtils = _networkUtils.get();

        // Superclass fields are filled after this class's own, so one call sets every injected
        // field in the hierarchy.
        _operation.injectMembers(object);
    }
}
