package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AlertUtils>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;

    public AlertUtils$$InjectAdapter() {
        // The key names the provided type, the members key names its injectable fields, and true
        // marks it as a singleton.
        super("br.com.galvidor.shelf.extra.utils.AlertUtils", "members/br.com.galvidor.shelf.extra.utils.AlertUtils", true, AlertUtils.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Bindings are requested by fully qualified key. Changing a class's package without
        // changing its key here breaks linking.
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", AlertUtils.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", AlertUtils.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", AlertUtils.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve and inject a bindings's dependencies at run
     * time.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are field dependencies, so they go in injectMembersBindings, and getBindings
        // stays empty.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
    }

    /**
     * Returns a fully-injected instance of this binding's target.
     */
    @Override
    public AlertUtils get() {
        // The object must be built before injectMembers, because the fields are set on an existing
        // instance.
        AlertUtils result = new AlertUtils();
        injectMembers(result);
        return result;
    }

    /**
     * Injects members directly into {@code object}.
     */
    @Override
    public void injectMembers(AlertUtils object) {
        // Assignment order does not matter, because each field is independent.
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
    }

}
