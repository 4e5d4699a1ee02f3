/*
 * Fills the settings service, HTTP helper and logging service fields of RefreshProductIdsOperation
 * through Dagger's linker, then lets the Operation members binding inject the superclass fields on
 * the same object. attach stores the bindings that getDependencies reports and injectMembers
 * reads, so it must be called first.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation>
{
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public RefreshProductIdsOperation$$InjectAdapter()
    {
        // The null provide key and members-only key mean this adapter never constructs the
        // operation; it only fills an instance made by the operation's public constructor.
        super(null, "members/br.com.galvidor.shelf.extra.operation.download.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
    }
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("br.com.galvidor.shelf.extra.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
        // Requested by members key, so the superclass's injected fields are handled by that
        // binding when injectMembers delegates to it.
        supertype = (Binding<Operation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All four are members-injection dependencies; getBindings gets nothing because the
        // constructor takes no injected arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshProductIdsOperation object)
    {
        // get() is called on every injection, so each operation receives whatever instance each
        // binding supplies at that moment.
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
        supertype.injectMembers(object);
    }
}
