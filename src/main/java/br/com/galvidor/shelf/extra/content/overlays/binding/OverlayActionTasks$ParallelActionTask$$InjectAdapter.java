package br.com.galvidor.shelf.extra.content.overlays.binding;

import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<OverlayActionTasks.ParallelActionTask> implementation which satisfies JIT binding
 * requirements for the @Inject-annotated constructor or annotated methods/fields of
 * OverlayActionTasks.ParallelActionTask.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter
    extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // Uses a members-only key with no provider, so the graph cannot create the task, only fill its
    // fields.
    super(null, "members/br.com.galvidor.shelf.extra.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding for the instance's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is a member dependency only; no constructor bindings are reported.
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
