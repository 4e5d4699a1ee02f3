package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ActivityLifecycleService>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService>
        implements Provider<ActivityLifecycleService> {
    private Binding<MainApplication> app;
    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.utils.ActivityLifecycleService",
                "members/br.com.galvidor.shelf.extra.utils.ActivityLifecycleService", true,
                ActivityLifecycleService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        app = (Binding<MainApplication>) linker.requestBinding(
                "br.com.galvidor.shelf.extra.MainApplication",
                ActivityLifecycleService.class, getClass().getClassLoader());
        signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "br.com.galvidor.shelf.extra.signal.SignalFactory",
                ActivityLifecycleService.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve and inject a bindings's dependencies at run
     * time.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are constructor arguments, so they are listed in getBindings rather than
        // injectMembersBindings.
        getBindings.add(app);
        getBindings.add(signalFactory);
    }

    /**
     * Returns a fully-injected instance of this binding's target.
     */
    @Override
    public ActivityLifecycleService get() {
        // Each call builds a new instance and registers another lifecycle listener. The singleton
        // flag passed to super lets the container call it once.
        ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
        return result;
    }

}
