/*
 * Dagger binding that both constructs RendererFactory and fills its fields. attach resolves five
 * bindings from the Linker. get then builds the factory with the BackgroundExecutor as its
 * constructor argument and fills the four @Inject fields through injectMembers. getDependencies
 * splits these into the one binding needed to construct the instance and the four needed only to
 * inject its members. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.pdf.PdfManager;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to provide and inject the members of {@link RendererFactory}.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  /**
   * The constructor argument, kept apart from the field bindings below.
   */
  private Binding<BackgroundExecutor> parameter_executor;

  private Binding<PdfManager> field__pdfManager;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<ThreadUtils> field__threadUtils;
  private Binding<FileUtils> field__fileUtils;

  public RendererFactory$$InjectAdapter() {
    // A non-null provide key lets this binding supply instances, and true marks it singleton,
    // matching the @Singleton annotation on RendererFactory.
    super("br.com.galvidor.shelf.extra.content.RendererFactory", "members/br.com.galvidor.shelf.extra.content.RendererFactory", true, br.com.galvidor.shelf.extra.content.RendererFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    parameter_executor = (Binding<BackgroundExecutor>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
    field__pdfManager = (Binding<PdfManager>)linker.requestBinding("br.com.galvidor.shelf.extra.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
    field__bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
    field__threadUtils = (Binding<ThreadUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor goes into getBindings, because it alone is needed to call the constructor.
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__pdfManager);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__threadUtils);
    injectMembersBindings.add(field__fileUtils);
  }

  @Override
  public br.com.galvidor.shelf.extra.content.RendererFactory get() {
    // Construction needs only the executor. The four fields stay null until the injectMembers call
    // on the next line, so the constructor must not use them, and it does not.
    br.com.galvidor.shelf.extra.content.RendererFactory result = new br.com.galvidor.shelf.extra.content.RendererFactory(parameter_executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(br.com.galvidor.shelf.extra.content.RendererFactory object) {
    // Each field takes its value from its own resolved binding, one for each @Inject field
    // declared on RendererFactory.
    object._pdfManager = field__pdfManager.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._threadUtils = field__threadUtils.get();
    object._fileUtils = field__fileUtils.get();
  }

}
