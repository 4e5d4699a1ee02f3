package br.com.galvidor.shelf.extra.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for {@link br.com.galvidor.shelf.extra.persistence.ModelObjectCache}.
 * <p>This class creates instances of {@link br.com.galvidor.shelf.extra.persistence.ModelObjectCache} using the
 * {@code @Inject}-annotated constructor. It fulfills dependencies by passing in the requested
 * objects as they become available. This class implements{@link dagger.MembersInjector#injectMembers(Object) MembersInjector.injectMembers(br.com.galvidor.shelf.extra.persistence.ModelObjectCache)}
 * by injecting the supplied {@link br.com.galvidor.shelf.extra.persistence.ModelObjectCache} object's inject #fields# and by
 * delegating to the supplied instance's superclass's {@code MembersInjector.injectMembers}.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>,
    Provider<ModelObjectCache> {
  /**
   * Resolved in attach; null until linking.
   */
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  /**
   * Creates an unlinked binding to {@link br.com.galvidor.shelf.extra.persistence.ModelObjectCache}. Linking is done in
   * {@link #attach(Linker)}.
   */
  public ModelObjectCache$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on
    // ModelObjectCache.
    super("br.com.galvidor.shelf.extra.persistence.ModelObjectCache", "members/br.com.galvidor.shelf.extra.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /**
   * Links the dependencies of this binding to the Dagger injector.
   *
   * @param linker the linker mapping dependencies to implementations
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The cache receives the ObjectGraph itself, which put uses to inject Persistent objects as
    // they enter the cache.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    // Members binding for ReferenceObjectCache. The false argument lets that class have no @Inject
    // members without failing the link.
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this binding to the given set.
   *
   * @param getBindings the unmodifiable set which acquires the linked
   *     bindings.
   * @param injectMembersBindings the mutable set which acquires
   *     resolved dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so getBindings stays empty. The graph field and the
    // supertype go into injectMembersBindings.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@link br.com.galvidor.shelf.extra.persistence.ModelObjectCache}.
   * Calling {@link dagger.ObjectGraph#injectStatics()} may also inject static members on
   * {@code br.com.galvidor.shelf.extra.persistence.ModelObjectCache}.
   *
   * @return a fully-injected instance.
   */
  @Override public ModelObjectCache get() {
    // Until injectMembers runs, applicationGraph is null, and a put of a Persistent object needing
    // post-construction would fail.
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields of the given object.
   *
   * @param object An object to be injected.
   */
  @Override public void injectMembers(ModelObjectCache object) {
    object.applicationGraph = applicationGraph.get();
    // The graph field is set before the superclass members are injected.
    supertype.injectMembers(object);
  }

}
