/*
 * Supplies Dagger members injection for CollectionElementsDownloadOperationBucket. attach resolves
 * the OperationFactory binding and the members binding of OperationBucket, and getDependencies
 * reports both. injectMembers sets the factory field before the supertype binding injects
 * inherited members. attach has to run first, or both bindings are still null.
 */
package br.com.galvidor.shelf.extra.operation.collection;

import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * A binding for {@code public class CollectionElementsDownloadOperationBucket extends OperationBucket}
 * <p>
 */
public final  class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<CollectionElementsDownloadOperationBucket>
    implements MembersInjector<CollectionElementsDownloadOperationBucket> {

  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> _supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // With a null provide key the graph never constructs this bucket. Callers create it with a
    // collection element and a filtered collection, then inject it so _operationFactory is set
    // before getItems submits work.
    super(null, "members/br.com.galvidor.shelf.extra.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    _supertype = (Binding<OperationBucket>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_supertype);
  }

  @Override
  public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    _supertype.injectMembers(object);
  }

}
