/*
 * A Dagger member injector that fills the _memoryManager field of InvalidateLifecycleButton.
 * attach must run first, resolving the MemoryManager binding through the linker. getDependencies
 * reports that binding as a members dependency, and injectMembers assigns its value to the field.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import br.com.galvidor.shelf.extra.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects fields of the object you ask for.
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // A null provide key and a non-singleton flag register this binding for member injection only,
    // keyed by the class name.
    super(null, "members/br.com.galvidor.shelf.extra.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    object._memoryManager = _memoryManager.get();
  }

}
