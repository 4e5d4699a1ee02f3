package br.com.galvidor.shelf.extra.configuration;

import br.com.galvidor.shelf.extra.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} including {@code @Inject} annotated constructor.
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser>
            implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  /**
   * Injects the members declared on BaseXmlParser, so superclass fields are filled as well.
   */
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // class.
    super("br.com.galvidor.shelf.extra.configuration.ConfigurationParser", "members/br.com.galvidor.shelf.extra.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/br.com.galvidor.shelf.extra.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members dependency is reported; the constructor takes no arguments, so getBindings
    // stays empty.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    // Superclass members are injected after construction, so they are not available inside the
    // constructor.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }

}
