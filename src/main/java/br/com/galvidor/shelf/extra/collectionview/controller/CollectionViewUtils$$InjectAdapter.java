/*
 * Builds CollectionViewUtils instances for a Dagger object graph and fills their four injected
 * instance fields. attach must run first: it asks the Linker for the EntityFactory,
 * SettingsService, OperationFactory and HttpUtils bindings by class name. getDependencies then
 * reports those as members-injection dependencies. get calls the no-argument constructor and hands
 * the object to injectMembers, which stores each binding's get() result in the matching field. The
 * static ArticleViewUtils field is not set here.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils>} used
 * to inject members into instances of {@code br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils}.
 */
public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils>
    implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
    private Binding<EntityFactory> _entityFactory;

    private Binding<SettingsService> _settingsService;

    private Binding<OperationFactory> _operationFactory;

    private Binding<HttpUtils> _httpUtils;


    /**
     * Create a new binding to inject members into instances of {@code br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils}.
     */
    public CollectionViewUtils$$InjectAdapter() {
        // The first key is used when the type is provided and the "members/"-prefixed key when
        // only its members are injected; true marks the binding as a singleton, matching the
        // class's @Singleton annotation.
        super("br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils", "members/br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils",
            true, CollectionViewUtils.class);
    }

    /**
     * Link the dependencies of this binding to the Dagger graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        // Until attach runs these fields are null, so calling get or injectMembers earlier throws
        // NullPointerException; CollectionViewUtils.class is passed as the requester of each
        // binding.
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory",
            CollectionViewUtils.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService",
            CollectionViewUtils.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory",
            CollectionViewUtils.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils",
            CollectionViewUtils.class, getClass().getClassLoader());
    }

    /**
     * Add our dependencies to the Dagger graph object.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
        final Set<Binding<?>> injectMembersBindings) {
        // Only injectMembersBindings is filled and getBindings is left untouched, because the
        // constructor takes no arguments and every dependency arrives through a field.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_httpUtils);
    }

    /**
     * Create a new instance of {@code br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils} and
     * inject its members.
     */
    @Override
    public CollectionViewUtils get() {
        final CollectionViewUtils result = new CollectionViewUtils();
        // Fields are filled only after the constructor returns, so the constructor body cannot use
        // any of them.
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields that can be injected into {@code object}.
     */
    @Override
    public void injectMembers(final CollectionViewUtils object) {
        // Assignments write the package-visible fields directly, so this class must stay in the
        // same package as CollectionViewUtils.
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._operationFactory = _operationFactory.get();
        object._httpUtils = _httpUtils.get();

    }
}
