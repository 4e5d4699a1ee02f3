/*
 * Builds and injects MemoryManager instances for the Dagger 1 object graph. attach must run first:
 * it asks the Linker for the five dependency bindings, keyed by fully qualified class name, and
 * stores them in the fields. get passes the SignalFactory binding's value to the constructor, then
 * hands the new object to injectMembers, which assigns the other four dependencies.
 * getDependencies reports the constructor dependency and the field dependencies separately so the
 * graph can link them.
 */
package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's inject adapter code.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
        implements MembersInjector<MemoryManager>, Provider<MemoryManager> {

  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<BitmapUtils> bitmapUtilsBinding;
  private Binding<PreferencesService> preferencesServiceBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public MemoryManager$$InjectAdapter() {

      // Provide key, members-injection key, singleton flag (true), and the class reported as
      // requiring these bindings.
      super("br.com.galvidor.shelf.extra.content.MemoryManager",
              "members/br.com.galvidor.shelf.extra.content.MemoryManager",
              true, MemoryManager.class);
  }

  @Override
  public void attach(Linker linker) {

    // Each request names MemoryManager as the requester and uses this adapter's class loader to
    // find the dependency's own adapter.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding(
            "br.com.galvidor.shelf.extra.signal.SignalFactory",
            MemoryManager.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding(
            "br.com.galvidor.shelf.extra.utils.DeviceUtils",
            MemoryManager.class, getClass().getClassLoader());
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding(
            "br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils",
            MemoryManager.class, getClass().getClassLoader());
    bitmapUtilsBinding = (Binding<BitmapUtils>) linker.requestBinding(
            "br.com.galvidor.shelf.extra.utils.BitmapUtils",
            MemoryManager.class, getClass().getClassLoader());
    preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding(
            "br.com.galvidor.shelf.extra.utils.PreferencesService",
            MemoryManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
          Set<Binding<?>> injectMembersBindings) {

    // Only SignalFactory is a constructor argument; the other four are injected into fields.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(bitmapUtilsBinding);
    injectMembersBindings.add(preferencesServiceBinding);
  }

  @Override
  public MemoryManager get() {

    final MemoryManager result = new MemoryManager(
            signalFactoryBinding.get());

    // Fields are assigned after construction, so get returns an object with all five dependencies
    // set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {

    // Direct assignment works because these fields are package-private and this adapter is in
    // MemoryManager's package.
    object._deviceUtils = deviceUtilsBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._bitmapUtils = bitmapUtilsBinding.get();
    object._preferencesService = preferencesServiceBinding.get();
  }
}
