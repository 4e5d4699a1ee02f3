/*
 * Dagger members-injection binding for DynamicContentDownloadAndParseOperation: the Linker calls
 * attach to resolve bindings for the executor, the logging service and the superclass's members,
 * getDependencies reports them, and injectMembers then fills the two @Inject fields and passes the
 * object on to the superclass binding. attach must run before injectMembers, because the three
 * binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for class DynamicContentDownloadAndParseOperation used to inject its
 * {@code @Inject} members.
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperation>
    implements MembersInjector<DynamicContentDownloadAndParseOperation> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<LoggingService> _loggingService;
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  @SuppressWarnings("unchecked")
  public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
    // With a null provide key this binding does not construct the operation; it only injects
    // members of an instance that already exists.
    super(null, "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperation", false,
        DynamicContentDownloadAndParseOperation.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor",
        DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("br.com.galvidor.shelf.extra.logging.LoggingService",
        DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_loggingService);
    // All three are reported as members-injection dependencies, since none of them is needed to
    // create the object.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperation object) {
    object._executor = _executor.get();
    object._loggingService = _loggingService.get();
    // Superclass members are injected after this class's own two fields are set.
    supertype.injectMembers(object);
  }

}
