/*
 * Dagger members-only binding for ScrollView2D. attach resolves the ThreadUtils,
 * DpsGestureDetector and ScrollerFactory bindings, getDependencies reports all three as
 * members-injection dependencies, and injectMembers assigns each field from its binding. It
 * requests no supertype binding, so only these three fields are filled.
 */
package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the members of {@link ScrollView2D}.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // A null provide key means instances are created elsewhere and only passed in for field
    // injection.
    super(null, "members/br.com.galvidor.shelf.extra.content.ScrollView2D", false, ScrollView2D.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  @Override
  public void injectMembers(ScrollView2D object) {
    // Each get() reads a binding resolved in attach; calling injectMembers before attach would hit
    // null bindings.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }

}
