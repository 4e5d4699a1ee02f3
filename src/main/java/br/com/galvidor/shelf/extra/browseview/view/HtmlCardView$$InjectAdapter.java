/*
 * Supplies HtmlCardView's injected fields through Dagger's members-injection path. attach must run
 * first: it resolves a binding for each of the eight dependencies and one for CardView's own
 * members, and until then every field here is null. getDependencies then reports those bindings to
 * the graph. injectMembers copies one instance from each binding into the view's package-visible
 * fields, then hands the same object to the CardView binding.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.ViewUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView> implements MembersInjector<HtmlCardView> {
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ViewUtils> _viewUtils;
  private Binding<CardView> superBinding;

  public HtmlCardView$$InjectAdapter() {
    // The null provide key means this adapter can only inject into a view that already exists and
    // never builds one. The members key is the string the graph uses to find it, and false marks
    // it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.browseview.view.HtmlCardView", false, HtmlCardView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, with HtmlCardView named as
    // the requester.
    _operationManager = (Binding<OperationManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationManager", HtmlCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", HtmlCardView.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", HtmlCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", HtmlCardView.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", HtmlCardView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", HtmlCardView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", HtmlCardView.class, getClass().getClassLoader());
    _viewUtils = (Binding<ViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ViewUtils", HtmlCardView.class, getClass().getClassLoader());
    // The superclass is requested by its members key rather than a type key, so only CardView's
    // fields are injected and no CardView instance is created.
    superBinding = (Binding<CardView>) linker.requestBinding("members/br.com.galvidor.shelf.extra.browseview.view.CardView", HtmlCardView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, because this
    // adapter never constructs an instance through get.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_viewUtils);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public void injectMembers(HtmlCardView object) {
    // Each get is called once per injection, so the view receives whatever instance each binding
    // yields at that moment.
    object._operationManager = _operationManager.get();
    object._operationFactory = _operationFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    object._viewUtils = _viewUtils.get();
    // Superclass injection runs after this class's fields are set, so CardView's injected fields
    // are filled on the same object before the call returns.
    superBinding.injectMembers(object);
  }
}
