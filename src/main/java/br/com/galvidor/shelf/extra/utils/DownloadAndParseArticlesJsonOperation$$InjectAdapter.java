/*
 * Builds and fills DownloadAndParseArticlesJsonOperation instances for Dagger 1. attach resolves
 * bindings for HttpUtils, ArticlesJsonParser and BackgroundExecutor by their fully qualified class
 * names, using this adapter's class loader. getDependencies hands those bindings to Dagger as
 * members-injection dependencies. get constructs the object directly, and then injectMembers
 * copies one instance from each binding into the object's package-private fields. attach has to be
 * called first, because each binding field is null until it has run.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} suitable for injecting members
 * of {@code DownloadAndParseArticlesJsonOperation} instances. Injectable constructor not found.
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation>
    implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // Unlike the DeviceUtils adapter, the flag here is false, so the binding is not scoped and
    // each get call returns a fresh operation rather than a shared one.
    super("br.com.galvidor.shelf.extra.utils.DownloadAndParseArticlesJsonOperation", "members/br.com.galvidor.shelf.extra.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  @Override
  public DownloadAndParseArticlesJsonOperation get() {
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    // Each value comes from that binding's own get, so whether it is shared across objects depends
    // on how that type is bound.
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }

}
