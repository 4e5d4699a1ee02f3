/*
 * Dagger binding that builds the ConfigurationService singleton and fills its three injected
 * fields. attach must run before get or injectMembers, since it resolves the parser, preferences
 * factory and HTTP helper bindings that those methods read; getDependencies reports the same
 * bindings for graph checks.
 */
package br.com.galvidor.shelf.extra.configuration;

import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} including {@code @Inject} annotated constructor.
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService>
            implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, matching the class's @Singleton
    // annotation.
    super("br.com.galvidor.shelf.extra.configuration.ConfigurationService", "members/br.com.galvidor.shelf.extra.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  public void attach(Linker linker) {
    // These keys lack the "members/" prefix, so each binding supplies a full instance of the
    // dependency.
    _configParser = (Binding<ConfigurationParser>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // They go into the members set rather than getBindings because the fields are set after
    // construction, not passed to the constructor.
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    // The no-arg constructor leaves the three fields null; this call sets them before the instance
    // is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
