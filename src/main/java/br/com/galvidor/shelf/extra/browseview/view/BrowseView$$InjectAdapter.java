/*
 * Provides Dagger's field injection for BrowseView. attach resolves one binding for each of the
 * four injected field types, plus a members binding for the DpsRecyclerView superclass.
 * getDependencies reports all five bindings so the linker prepares them. injectMembers then fills
 * the four fields and hands the same object to the superclass binding. attach must run before
 * either of the other two methods, because until then every binding field is null.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.collectionview.view.DpsRecyclerView;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {


    private Binding<BackgroundExecutor> _executor;

    private Binding<CollectionEvents> _collectionEvents;

    private Binding<DeviceUtils> _deviceUtils;

    private Binding<MemoryManager> _memoryManager;

    private Binding<DpsRecyclerView> _dpsRecyclerViewBinding;

    public BrowseView$$InjectAdapter() {
        // The key begins with members/ and the provide key is null, so this binding only injects
        // fields into an existing BrowseView and never constructs one. The false flag marks it as
        // not a singleton.
        super(null, "members/br.com.galvidor.shelf.extra.browseview.view.BrowseView", false, BrowseView.class);
    }

    @Override public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
        // The superclass is requested by its members key rather than as a provided type, so this
        // binding injects the fields BrowseView inherits and does not supply a DpsRecyclerView
        // instance.
        _dpsRecyclerViewBinding = (Binding<DpsRecyclerView>) linker.requestBinding("members/br.com.galvidor.shelf.extra.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the members-injection set and none into the get set, because this
        // binding only fills fields and builds nothing.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_dpsRecyclerViewBinding);
    }

    @Override public void injectMembers(BrowseView object) {
        object._executor = _executor.get();
        object._collectionEvents = _collectionEvents.get();
        object._deviceUtils = _deviceUtils.get();
        object._memoryManager = _memoryManager.get();
        // Runs after the four BrowseView fields are set, so the fields declared on DpsRecyclerView
        // are injected into the same object.
        _dpsRecyclerViewBinding.injectMembers(object);
    }

}
