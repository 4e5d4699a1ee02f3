package br.com.galvidor.shelf.extra.content.overlays.binding;

import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<OverlayActionTasks.OpenLinkActionTask> implementation which satisfies JIT binding
 * requirements for the @Inject-annotated constructor or annotated methods/fields of
 * OverlayActionTasks.OpenLinkActionTask.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter
    extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The key uses the "members/" prefix and the binary class name with "$". It has no provider,
    // so it can only inject fields of an existing instance.
    super(null, "members/br.com.galvidor.shelf.extra.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Each key is the full class name of the field type, and the task class is the one asking for
    // it.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding for the instance's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Member-only dependencies go in the second set; getBindings stays empty because there is no
    // injected constructor.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // The fields are set after the object exists, so they are null until this runs.
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
