/*
 * Lets Dagger build the singleton ApplicationDownloadManager through its constructor. attach looks
 * up the bindings for ThreadUtils, PinManager and OperationManager by key, getDependencies reports
 * those three to Dagger, and get calls the constructor with their current instances. attach must
 * run before get, since the three binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter for: br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager
 */
public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager>
        implements Provider<ApplicationDownloadManager> {

    // CHECKSTYLE OFF
    private Binding<ThreadUtils> threadUtils;
    private Binding<PinManager> pinManager;
    private Binding<OperationManager> operationManager;

    /**
     * Tell dagger how to create an instance of this class.
     */
    public ApplicationDownloadManager$$InjectAdapter() {
        // The first key is the provider key, the second the members-injection key; the true flag
        // marks the binding as a singleton and the class is the type it supplies.
        super(
                "br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager",
                "members/br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager",
                true, // used by a @Singleton
                ApplicationDownloadManager.class);
    }

    /**
     * Link myself to the rest of my dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each lookup uses the dependency's fully qualified type name as its key and passes
        // ApplicationDownloadManager.class as the class that requires it, with this adapter's
        // class loader.
        threadUtils =
                (Binding<ThreadUtils>)
                        (Binding<?>)
                                linker.requestBinding(
                                        "br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils",
                                        ApplicationDownloadManager.class,
                                        getClass().getClassLoader());
        pinManager =
                (Binding<PinManager>)
                        (Binding<?>)
                                linker.requestBinding(
                                        "br.com.galvidor.shelf.extra.collectionview.pinning.PinManager",
                                        ApplicationDownloadManager.class,
                                        getClass().getClassLoader());
        operationManager =
                (Binding<OperationManager>)
                        (Binding<?>)
                                linker.requestBinding(
                                        "br.com.galvidor.shelf.extra.operation.OperationManager",
                                        ApplicationDownloadManager.class,
                                        getClass().getClassLoader());
    }

    /** Pass injectable fields to Dagger for possible reusable instances. */
    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // All three go into getBindings and none into injectMembersBindings, because they are used
        // only as constructor arguments and no field is injected.
        getBindings.add(threadUtils);
        getBindings.add(pinManager);
        getBindings.add(operationManager);
    }

    /**
     * Return a fully-injected instance of ApplicationDownloadManager, created through its
     * {@code Inject} constructor.
     *
     * @return fully-injected instance of ApplicationDownloadManager
     */
    @Override
    public ApplicationDownloadManager get() {
        // Arguments follow the constructor's order: thread utils, pin manager, operation manager.
        ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());

        return result;
    }
    // CHECKSTYLE ON
}
