package br.com.galvidor.shelf.extra.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ArticlesJsonParser}'s constructor and fields.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ArticlesJsonParser$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.ArticlesJsonParser", "members/br.com.galvidor.shelf.extra.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The lookup key is the fully qualified name of JsonFactory.
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve the dependencies of the injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field injection, so it goes into the members set.
    injectMembersBindings.add(_jsonFactory);
  }

  /**
   * Used internally to get the instance of the class we are binding.
   * Essentially this is a factory method for the class we are binding.
   */
  @Override
  public ArticlesJsonParser get() {
    // The field is still null until injectMembers runs.
    ArticlesJsonParser result = new ArticlesJsonParser();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies to fields in our class.
   */
  @Override
  public void injectMembers(ArticlesJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
