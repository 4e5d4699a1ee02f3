/*
 * Lets Dagger set the ArticleViewUtils and OperationFactory fields of an existing
 * DynamicContentUpdateAndDownloadOperationList, then passes the object to the OperationList
 * members binding. attach must resolve the bindings before injectMembers reads them, and
 * getDependencies lists all three as members-injection dependencies.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector binding for {@link DynamicContentUpdateAndDownloadOperationList}.
 */
public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList>
    implements MembersInjector<DynamicContentUpdateAndDownloadOperationList>
{
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationList> supertype;

    public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter()
    {
        // With a null provide key this binding cannot build the list. It only fills the fields of
        // instances created elsewhere, and it is not a singleton.
        super(null, "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentUpdateAndDownloadOperationList", false, DynamicContentUpdateAndDownloadOperationList.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        // The superclass is requested as a members binding that need not declare injections of its
        // own and is treated as a library binding.
        supertype = (Binding<OperationList>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationList", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
        object._articleViewUtils = _articleViewUtils.get();
        object._operationFactory = _operationFactory.get();
        // Superclass injection runs only after both subclass fields are set.
        supertype.injectMembers(object);
    }
}
