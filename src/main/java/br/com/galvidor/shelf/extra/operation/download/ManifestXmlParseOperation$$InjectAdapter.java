/*
 * Injects the purge manager into ManifestXmlParseOperation, then passes the instance to the
 * members binding of Operation so the superclass's injected fields are filled as well. attach must
 * run before getDependencies or injectMembers, which read the bindings it stores.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation>
{
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> supertype;

    public ManifestXmlParseOperation$$InjectAdapter()
    {
        // With no provide key this adapter only fills fields of instances created elsewhere, here
        // by the ManifestXmlParseOperation constructor.
        super(null, "members/br.com.galvidor.shelf.extra.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both bindings are members-injection dependencies; nothing is constructor-injected.
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlParseOperation object)
    {
        object._purgeManager = _purgeManager.get();
        supertype.injectMembers(object);
    }
}
