package br.com.galvidor.shelf.extra.pdf;

import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for {@link br.com.galvidor.shelf.extra.pdf.PdfManager}.
 * <p>This class implements{@link dagger.MembersInjector#injectMembers(Object) injectMembers(br.com.galvidor.shelf.extra.pdf.PdfManager)}
 * by injecting the supplied {@link br.com.galvidor.shelf.extra.pdf.PdfManager} object's inject #fields#.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>,
    Provider<PdfManager> {
  /**
   * Resolved in attach; null until the linker has run, so get and injectMembers depend on attach
   * having been called.
   */
  private Binding<BackgroundExecutor> _backgroundExecutor;

  /**
   * Creates an unlinked binding to {@link br.com.galvidor.shelf.extra.pdf.PdfManager}. Linking is done in
   * {@link #attach(Linker)}.
   */
  public PdfManager$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching @Singleton on PdfManager.
    super("br.com.galvidor.shelf.extra.pdf.PdfManager", "members/br.com.galvidor.shelf.extra.pdf.PdfManager", true, PdfManager.class);
  }

  /**
   * Links the dependencies of this binding to the Dagger injector.
   *
   * @param linker the linker mapping dependencies to implementations
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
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
    // The executor is both a constructor argument and a field.
    getBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a fully-injected instance of {@link br.com.galvidor.shelf.extra.pdf.PdfManager}.
   * Calling {@link dagger.ObjectGraph#injectStatics()} may also inject static members on
   * {@code br.com.galvidor.shelf.extra.pdf.PdfManager}.
   *
   * @return a fully-injected instance.
   */
  @Override public PdfManager get() {
    // The constructor gets the executor, so the scheduler it builds has one; only the fully
    // injected instance is returned.
    PdfManager result = new PdfManager(_backgroundExecutor.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields of the given object.
   *
   * @param object An object to be injected.
   */
  @Override public void injectMembers(PdfManager object) {
    // PdfManager extends Object directly, so no supertype injector is chained here.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
