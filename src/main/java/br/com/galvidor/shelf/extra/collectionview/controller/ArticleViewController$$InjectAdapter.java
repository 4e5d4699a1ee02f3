/*
 * Wires the injected dependencies into an ArticleViewController through Dagger 1's runtime binding
 * API. `attach` asks the Linker for one binding per injected field. It also requests the
 * members-only binding of AbstractEntityViewController. `getDependencies` reports those bindings
 * so the graph can link and validate them, and `injectMembers` copies each binding's current
 * instance into the controller and then runs the superclass's field injection. `attach` must run
 * before `injectMembers`, since every binding field stays null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding of ArticleViewController's members.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
    /**
     * Each of these fields holds the binding for the controller field of the same name and is
     * filled only by attach.
     */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<PurgeManager> _purgeManager;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<OperationFactory> _operationFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    /**
     * Members-only binding of the superclass, used so the fields AbstractEntityViewController
     * declares for injection are set too.
     */
    private Binding<AbstractEntityViewController> supertype;

    public ArticleViewController$$InjectAdapter() {
        // The provides key is null and the key starts with "members/", so this binding only
        // injects fields of an existing instance and never constructs one; false marks it as not a
        // singleton.
        super(null, "members/br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Keys are fully qualified class names, so a type must be bound under exactly that name;
        // ArticleViewController.class is passed as the object that requires each binding.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
        // Requested by its members key, so only field injection of the superclass is linked, not a
        // way to build it.
        supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/br.com.galvidor.shelf.extra.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Only the members-injection set is filled and getBindings is left untouched, because every
     * dependency here is field injection rather than a constructor argument.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override public void injectMembers(ArticleViewController object) {
        // Each get() asks the bound provider for an instance at this moment, so scoping is decided
        // by that binding, not here.
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._purgeManager = _purgeManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._operationFactory = _operationFactory.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionEvents = _collectionEvents.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        // The superclass fields are injected after this class's own fields; the two sets are
        // distinct, so the order changes no values.
        supertype.injectMembers(object);
    }

}
