/*
 * Supplies Dagger field injection for SharedResourcesDownloadOperationList. attach looks up four
 * bindings by the fully qualified class names of OperationFactory, PurgeManager,
 * SharedResourceUtils and NetworkUtils, plus the OperationList members binding. getDependencies
 * reports all five so the linker can resolve them together. injectMembers copies each resolved
 * instance into the list's package-visible fields and then runs the superclass injector. The
 * list's download steps read these fields, so injection has to finish before those steps run.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcesDownloadOperationList$$InjectAdapter extends Binding<SharedResourcesDownloadOperationList> implements MembersInjector<SharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<OperationList> supertype;

  public SharedResourcesDownloadOperationList$$InjectAdapter() {
    // Registered only under a "members/" key and as not singleton, because the list is built by
    // its own constructor with arguments and only its fields are injected.
    super(null, "members/br.com.galvidor.shelf.extra.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key string must match the bound type's fully qualified name exactly, or the linker
    // cannot find the binding.
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    supertype = (Binding<OperationList>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationList", SharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five entries go into the members-injection set; nothing is added to getBindings, since
    // no constructor arguments are injected.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationList object) {
    // Each get() asks its binding for an instance at injection time.
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    // The superclass fields are filled after this class's four fields.
    supertype.injectMembers(object);
  }

}
