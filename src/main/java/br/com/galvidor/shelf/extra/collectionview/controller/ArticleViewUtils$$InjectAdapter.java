/*
 * Dagger binding that builds ArticleViewUtils with its no-argument constructor and then fills its
 * BackgroundExecutor field. attach must run before get or injectMembers, because until then the
 * executor binding is null. The executor is reported only as a members-injection dependency
 * because it is set on a field, not passed to the constructor.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {

  private Binding<BackgroundExecutor> _executor;

  public ArticleViewUtils$$InjectAdapter() {
    // Registers the provide key and the "members/" key for ArticleViewUtils; the true flag marks
    // the binding as a singleton.
    super("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", "members/br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override
  public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleViewUtils object) {
    // Takes a fresh value from the linked executor binding on every call.
    object._executor = _executor.get();
  }

}
