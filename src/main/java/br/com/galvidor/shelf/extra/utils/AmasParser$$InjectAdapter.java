package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AmasParser}'s constructor and fields.
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;

  public AmasParser$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.AmasParser", "members/br.com.galvidor.shelf.extra.utils.AmasParser", true, AmasParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Dependencies are looked up by fully qualified class name, so renaming JsonFactory or
    // EntityFactory needs these keys updated.
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve the dependencies of the injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field injections, so they go into the members set rather than the constructor set.
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }

  /**
   * Used internally to get the instance of the class we are binding.
   * Essentially this is a factory method for the class we are binding.
   */
  @Override
  public AmasParser get() {
    // The no-arg constructor runs first and fields are filled afterwards, so the fields are still
    // null inside the constructor.
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies to fields in our class.
   */
  @Override
  public void injectMembers(AmasParser object) {
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
  }
}
