/*
 * Lets Dagger fill the three injected fields of an existing
 * DynamicContentDownloadAndParseOperationBucket, then hands the object to the OperationBucket
 * members binding. attach resolves each dependency through the Linker, getDependencies reports all
 * four bindings as members-injection dependencies, and injectMembers reads them. attach must
 * therefore run before injectMembers.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector binding for {@link DynamicContentDownloadAndParseOperationBucket}.
 */
public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket>
    implements MembersInjector<DynamicContentDownloadAndParseOperationBucket>
{
    private Binding<OperationFactory> _operationFactory;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<OperationBucket> supertype;

    public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter()
    {
        // A null provide key means this binding offers no way to construct the bucket. It only
        // injects members under the members/ key of instances created elsewhere, and it is not a
        // singleton.
        super(null, "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperationBucket", false, DynamicContentDownloadAndParseOperationBucket.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        // The trailing false and true request the superclass members binding without requiring it
        // to declare injections of its own, and as a library binding. OperationBucket's fields are
        // therefore filled by that binding rather than here.
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationBucket", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
        object._operationFactory = _operationFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        // The superclass binding runs only after this class's own three fields are set, so
        // OperationBucket's injected state is filled last.
        supertype.injectMembers(object);
    }
}
