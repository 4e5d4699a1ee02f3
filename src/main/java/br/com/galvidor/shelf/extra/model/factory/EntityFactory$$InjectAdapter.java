package br.com.galvidor.shelf.extra.model.factory;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a class' static injections and optionally an injection with a
 * no-arguments constructor.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
    implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
  /**
   * Bindings resolved in attach; each is read through get() whenever a factory is injected.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;

  public EntityFactory$$InjectAdapter() {
    // The trailing true marks the binding as a singleton, which matches @Singleton on
    // EntityFactory.
    super("br.com.galvidor.shelf.extra.model.factory.EntityFactory", "members/br.com.galvidor.shelf.extra.model.factory.EntityFactory", true, EntityFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather a set of injection bindings that should be injected
   * IN ADDITION to the constructor and fields that are annotated.
   *
   * @param getBindings The bindings making up the object graph.
   * @param injectMembersBindings The members we're going to inject.
   * That is, the members with {@literal @}Inject annotations.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Returns a fully injected instance of this key's type.
   */
  @Override public EntityFactory get() {
    // Uses the no-argument constructor and then fills the three @Inject fields. They are null
    // until injectMembers runs.
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance, 
   * and applies injection on its supertypes.
   */
  @Override public void injectMembers(EntityFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }

}
