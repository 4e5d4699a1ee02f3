package br.com.galvidor.shelf.extra.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for {@link br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper}.
 * <p>This class creates instances of {@link br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper} using the
 * {@code @Inject}-annotated constructor. It fulfills dependencies by passing in the requested
 * objects as they become available. This class implements{@link dagger.MembersInjector#injectMembers(Object) MembersInjector.injectMembers(br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper)}
 * by injecting the supplied {@link br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper} object's inject #fields# and by
 * delegating to the supplied instance's superclass's {@code MembersInjector.injectMembers}.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>,
    Provider<ApplicationOpenHelper> {
  /**
   * Resolved in attach; these stay null until linking.
   */
  private Binding<Context> parameter_context;
  private Binding<UpgradeHelper> field__upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  /**
   * Creates an unlinked binding to {@link br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper}. Linking is done in
   * {@link #attach(Linker)}.
   */
  public ApplicationOpenHelper$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on
    // ApplicationOpenHelper.
    super("br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper", "members/br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /**
   * Links the dependencies of this binding to the Dagger injector.
   *
   * @param linker the linker mapping dependencies to implementations
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Context is a constructor parameter, so it must be resolvable before get can build an
    // instance.
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // Members binding for the ORMLite superclass. The false argument lets that superclass have no
    // @Inject members without failing the link.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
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
    // Constructor parameters go into getBindings. Field and supertype injection go into
    // injectMembersBindings.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@link br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper}.
   * Calling {@link dagger.ObjectGraph#injectStatics()} may also inject static members on
   * {@code br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper}.
   *
   * @return a fully-injected instance.
   */
  @Override public ApplicationOpenHelper get() {
    // The constructor throws IllegalStateException if an instance already exists. That makes the
    // singleton flag essential: a second get on an unscoped binding would fail.
    ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields of the given object.
   *
   * @param object An object to be injected.
   */
  @Override public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = field__upgradeHelper.get();
    // This class's own fields are set before the superclass members are injected.
    supertype.injectMembers(object);
  }

}
