package br.com.galvidor.shelf.extra.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} including {@code @Inject} annotated constructor.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
            implements Provider<LocalSettingsReader> {
  /**
   * Context is the only dependency and is passed to the constructor.
   */
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class.
    super("br.com.galvidor.shelf.extra.configuration.LocalSettingsReader", "members/br.com.galvidor.shelf.extra.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported in getBindings because Context is a constructor argument; no fields are injected,
    // so no MembersInjector is implemented.
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // The Context is obtained from its binding each time an instance is created.
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
