/*
 * Lets the dependency graph build and fill ProofingService instances. attach resolves the
 * BackgroundExecutor and DeviceUtils bindings by key, and getDependencies reports them as
 * member-injection dependencies. get builds a ProofingService with its no-arg constructor, then
 * injectMembers assigns its package-visible _executor and _deviceUtils fields. attach must run
 * before get or injectMembers, because both binding fields are null until then.
 */
package br.com.galvidor.shelf.extra.proofing;

import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;

  public ProofingService$$InjectAdapter() {
    // The first key is for providing the type and the second for injecting members; false marks it
    // as not a singleton, so each get builds a new instance.
    super("br.com.galvidor.shelf.extra.proofing.ProofingService", "members/br.com.galvidor.shelf.extra.proofing.ProofingService", false, ProofingService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public ProofingService get() {
    ProofingService result = new ProofingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProofingService object) {
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
