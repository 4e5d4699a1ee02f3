package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of values to be injected into members of compatible types.
 */
@SuppressWarnings("all")
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * These are filled by attach and must be linked before get or injectMembers is called.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The final true requests singleton scope, matching the @Singleton on ContentFactory.
    super("br.com.galvidor.shelf.extra.content.ContentFactory", "members/br.com.galvidor.shelf.extra.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Links to the dependent bindings.
   */
  @Override public void attach(Linker linker) {
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependent bindings to the specified sets.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field injections, so they go into the members set, not the constructor
    // set.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override public ContentFactory get() {
    // The constructor takes no arguments, so every dependency is set by injectMembers afterward.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members defined by this binding's type.
   */
  @Override public void injectMembers(ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }
}
