/*
 * Builds StorageUtils instances for Dagger's object graph. attach looks up seven dependency
 * bindings by key through the Linker, and getDependencies reports them to the graph. get
 * constructs the object from four of them before injectMembers fills the other three fields.
 * attach must run before get or injectMembers, because until then every binding field is null. The
 * three fields are set only after the constructor returns, so the StorageUtils constructor cannot
 * use them.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<StorageLocationFactory> storageLocationFactoryBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public StorageUtils$$InjectAdapter() {
    // The first key is how other bindings ask for a StorageUtils and the second is the key for
    // members-only injection. true marks the binding as a singleton, matching the class's
    // @Singleton.
    super("br.com.galvidor.shelf.extra.utils.StorageUtils", "members/br.com.galvidor.shelf.extra.utils.StorageUtils", true, StorageUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    storageLocationFactoryBinding = (Binding<StorageLocationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(signalFactoryBinding);
    getBindings.add(activityLifecycleServiceBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
    injectMembersBindings.add(storageLocationFactoryBinding);
  }

  @Override
  public StorageUtils get() {
    StorageUtils result = new StorageUtils(sharedPreferencesFactoryBinding.get(), backgroundExecutorBinding.get(), signalFactoryBinding.get(), activityLifecycleServiceBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageUtils object) {
    // These plain field assignments rely on package-private access, which works only because this
    // adapter sits in the same package as StorageUtils.
    object._deviceUtils = deviceUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
    object._storageLocationFactory = storageLocationFactoryBinding.get();
  }
}
