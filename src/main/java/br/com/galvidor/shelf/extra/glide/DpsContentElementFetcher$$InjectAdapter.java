/*
 * Dagger members-injection binding that fills the @Inject field of a DpsContentElementFetcher.
 * attach resolves the DpsSafeKeyGenerator binding by its key through the Linker. getDependencies
 * reports that binding as a field dependency, and injectMembers copies its current value into the
 * target. attach must run before injectMembers, or the binding field is still null.
 */
package br.com.galvidor.shelf.extra.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing the members injector for {@link br.com.galvidor.shelf.extra.glide.DpsContentElementFetcher}.
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    // A null provide key with only the "members/" key makes this a members-only binding, and false
    // marks it as not singleton.
    super(null, "members/br.com.galvidor.shelf.extra.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("br.com.galvidor.shelf.extra.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
