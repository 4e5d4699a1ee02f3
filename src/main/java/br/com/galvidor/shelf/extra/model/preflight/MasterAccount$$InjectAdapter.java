/*
 * Supplies MasterAccount instances to the dependency graph and fills their injected
 * BackgroundExecutor field. The linker first calls attach to resolve the executor binding by its
 * key, and getDependencies then reports that binding as a members dependency. Only after attach
 * may get or injectMembers run, since both read the attached binding.
 */
package br.com.galvidor.shelf.extra.model.preflight;

import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link MasterAccount} which injects members
 */
public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount>
    implements MembersInjector<MasterAccount>, Provider<MasterAccount> {

    /**
     * Resolved in attach and null until then.
     */
    private Binding<BackgroundExecutor> _executor;

    public MasterAccount$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.model.preflight.MasterAccount",
            "members/br.com.galvidor.shelf.extra.model.preflight.MasterAccount",
            false, MasterAccount.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _executor =
            (Binding<BackgroundExecutor>)
            linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor",
                MasterAccount.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
    }

    @Override
    public MasterAccount get() {
        // Built through the no-argument constructor, so only the executor field is set here; id,
        // title and both lists stay null.
        MasterAccount result = new MasterAccount();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MasterAccount object) {
        object._executor = _executor.get();
    }

}
