/*
 * Supplies PinManager instances to the Dagger object graph. The linker first calls attach, which
 * looks up one binding per constructor dependency by its type key and keeps it in a field.
 * getDependencies then hands those same ten bindings to the graph, and get asks each binding for
 * its instance to build a new PinManager. get relies on attach having run, since every field is
 * null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ActivityLifecycleService;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * THIS IS A GENERATED CLASS. DO NOT MODIFY.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  /**
   * Each field holds the binding for one PinManager constructor parameter; all stay null until
   * attach fills them.
   */
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DatabaseUtils> databaseUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<CollectionEvents> collectionEvents;
  private Binding<ExceptionUtils> exceptionUtils;
  private Binding<PinUtils> pinUtils;

  public PinManager$$InjectAdapter() {
    // The first key is the name the graph looks this binding up by, and the members/ key names its
    // member injection. The true flag marks it a singleton, matching the @Singleton annotation on
    // PinManager.
    super("br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", true, PinManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies (includes the ones declared using @Inject
   * annotations). This method is passed in a reference to a Linker that should
   * be used to retrieve the Bindings corresponding to the dependencies of your
   * class / code. 
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, so a binding must be registered
    // under exactly that string. PinManager.class names the requester, and this adapter's class
    // loader is used to load the type.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    pinUtils = (Binding<PinUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten bindings go into getBindings and none into injectMembersBindings. PinManager
    // receives its dependencies only through its constructor, so there are no members to inject.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
    getBindings.add(pinUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * <code>Provider&lt;PinManager&gt;</code>.
   */
  @Override
  public PinManager get() {
    // The arguments follow the constructor's parameter order. A new PinManager is created on each
    // call here; the singleton flag passed to super decides whether the graph reuses it.
    PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get());
    return result;
  }

}
