/*
 * Supplies Dagger field injection for SharedResourcesDownloadOperationBucket. attach asks the
 * linker for the OperationFactory binding and the OperationBucket members binding. getDependencies
 * reports both as members-injection dependencies. injectMembers then assigns the bucket's
 * _operationFactory and passes the object on to the superclass injector. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // Only a "members/" key is registered, with no provide key and singleton false, so this
    // binding fills fields of buckets built elsewhere through their constructor.
    super(null, "members/br.com.galvidor.shelf.extra.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    // The "members/" prefix requests the superclass's field injector rather than a way to create
    // an OperationBucket.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    // This class's own field is set first, and the superclass's injected fields are set
    // afterwards.
    supertype.injectMembers(object);
  }

}
