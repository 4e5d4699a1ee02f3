/*
 * Fills in the three injected fields of a DynamicContentSharedResource once Dagger's linker has
 * resolved them. attach looks up a binding for each dependency type, getDependencies reports those
 * bindings so the graph can check them, and injectMembers copies each binding's current value into
 * the target object. attach must run before injectMembers, because the binding fields stay null
 * until then.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentSharedResource$$InjectAdapter
        extends Binding<DynamicContentSharedResource>
        implements MembersInjector<DynamicContentSharedResource> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public DynamicContentSharedResource$$InjectAdapter() {
        // The null provide key means this adapter only injects fields into an object that already
        // exists and never constructs one; false marks it as not a singleton.
        super(null, "members/br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource", false, DynamicContentSharedResource.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", DynamicContentSharedResource.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", DynamicContentSharedResource.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", DynamicContentSharedResource.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set, not the get set, because they are used for field
        // injection rather than by a constructor.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(DynamicContentSharedResource object) {
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
