/*
 * Dagger members-injection binding for ManifestJsonDownloadOperation. attach() requests bindings
 * for LoggingService, EntitlementService and the AbstractDynamicContentDownloadOperation members
 * binding. getDependencies() registers all three as members-injection dependencies.
 * injectMembers() sets the two service fields and then hands the object to the superclass binding.
 * attach() must run first, since the binding fields stay null until the linker supplies them.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding Binding} implementation for dagger generates methods  to inject the
 * {@link ManifestJsonDownloadOperation} class
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation> implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<EntitlementService> _entitlementService;
  /**
   * This binding holds the members injector of the parent download operation, so fields declared
   * higher in the hierarchy are also injected.
   */
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    super(null, "members/br.com.galvidor.shelf.extra.operation.download.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }

  /**
   * Links the {@link Binding bindings}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("br.com.galvidor.shelf.extra.logging.LoggingService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // The false and true arguments ask for the parent's members binding without requiring
    // injections and as a library binding.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.download.AbstractDynamicContentDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    object._loggingService  = _loggingService.get();
    object._entitlementService  = _entitlementService.get();
    // The subclass service fields are set before the parent's own injected fields are filled on
    // the same instance.
    supertype.injectMembers(object);
  }
}
