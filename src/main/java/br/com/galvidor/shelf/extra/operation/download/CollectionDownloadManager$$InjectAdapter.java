/*
 * Dagger members-injection binding that fills the injected fields of a CollectionDownloadManager.
 * attach asks the linker for bindings of OperationFactory, ThreadUtils, BackgroundExecutor and the
 * superclass's members. getDependencies reports these to the graph. injectMembers then reads each
 * binding and assigns it to the matching field. attach must run before injectMembers, since the
 * binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
        private Binding<OperationFactory> _operationFactory;
        private Binding<ThreadUtils> _threadUtils;
        private Binding<BackgroundExecutor> _executor;
        private Binding<AbstractEntityDownloadManager> supertype;

        public CollectionDownloadManager$$InjectAdapter() {
            // The key has the "members/" prefix and no provide key, so this binding only injects
            // fields into an existing instance and never constructs one. The false argument marks
            // it as not a singleton.
            super(null, "members/br.com.galvidor.shelf.extra.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
            _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
            _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
            _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
            // This "members/" key resolves a binding that injects AbstractEntityDownloadManager's
            // own fields into the same object, so they are not filled here.
            supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.download.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            injectMembersBindings.add(_operationFactory);
            injectMembersBindings.add(_threadUtils);
            injectMembersBindings.add(_executor);
            injectMembersBindings.add(supertype);
        }

        @Override
        public void injectMembers(CollectionDownloadManager object) {
            object._operationFactory = _operationFactory.get();
            object._threadUtils = _threadUtils.get();
            object._executor = _executor.get();
            // The superclass's fields are injected only after this class's three fields are set.
            supertype.injectMembers(object);
        }

    }
