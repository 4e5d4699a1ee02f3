package br.com.galvidor.shelf.extra.operation.refresh;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is a code-generated Dagger injection adapter.
 * See br.com.galvidor.shelf.extra.operation.refresh.LayoutRefreshOperation
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    // Only a members key is given, because the constructor needs a Layout and only field injection
    // is done.
    super(null, "members/br.com.galvidor.shelf.extra.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.  This method is only invoked by
   * the Dagger framework and should not be used in application code.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
    // Requesting the EntityRefreshOperation members binding chains on to the Operation fields as
    // well.
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.  This method is only invoked by the Dagger framework
   * and should not be used in application code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LayoutRefreshOperation object) {
    // This sets the subclass's own _entityFactory. The inherited field of the same name is set by
    // the supertype call below.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }

}
