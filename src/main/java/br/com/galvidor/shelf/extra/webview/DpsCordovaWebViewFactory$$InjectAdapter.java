/*
 * Wires the web view factory into Dagger's graph: attach asks the linker for the executor and
 * extensibility utils bindings, then get builds the factory with the executor and fills its field.
 * attach has to run before get or injectMembers, because both binding fields stay null until it
 * does.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.utils.ExtensibilityUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

  public DpsCordovaWebViewFactory$$InjectAdapter() {
    // Passing true marks the binding as a singleton, which matches the Singleton annotation on the
    // factory.
    super("br.com.galvidor.shelf.extra.webview.DpsCordovaWebViewFactory", "members/br.com.galvidor.shelf.extra.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is needed to construct the object, while the utils binding is only used for
    // field injection, so each goes into its own set.
    getBindings.add(executorBinding);
    injectMembersBindings.add(extensibilityUtilsBinding);
  }

  @Override
  public DpsCordovaWebViewFactory get() {
    DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsCordovaWebViewFactory object) {
    object._extensibilityUtils = extensibilityUtilsBinding.get();
  }
}
