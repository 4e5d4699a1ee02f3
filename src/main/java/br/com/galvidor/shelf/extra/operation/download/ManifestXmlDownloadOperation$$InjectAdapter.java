/*
 * Wires the injected fields of ManifestXmlDownloadOperation through Dagger's linker. attach looks
 * up bindings for the entitlement service, the logging service and the superclass's members,
 * getDependencies reports them, and injectMembers copies their values into an instance. attach has
 * to run first, because the other two methods read the fields it fills.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation>
{
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService> _loggingService;
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public ManifestXmlDownloadOperation$$InjectAdapter()
    {
        // Only a members key is given and the provide key is null, so this binding fills fields of
        // an existing instance rather than constructing one, and false marks it as not a
        // singleton.
        super(null, "members/br.com.galvidor.shelf.extra.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("br.com.galvidor.shelf.extra.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        // Requesting the superclass's members key lets injectMembers pass the same object on, so
        // fields declared in AbstractDynamicContentDownloadOperation are filled too.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency goes into the members-injection set, and getBindings stays untouched
        // because no constructor arguments are injected.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlDownloadOperation object)
    {
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();
        // Superclass fields are injected after this class's own two fields are set.
        supertype.injectMembers(object);
    }
}
