/*
 * Fills ImagePanOverlayView's two @Inject fields through Dagger's binding graph. attach looks up
 * the ViewFactory and RendererFactory bindings by key, getDependencies reports both as
 * members-injection dependencies, and injectMembers assigns their instances. attach must run
 * before injectMembers, since the binding fields are null until then.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
    implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    super(null, "members/br.com.galvidor.shelf.extra.content.overlays.ImagePanOverlayView", false,
		  ImagePanOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
	_viewFactory = (Binding<ViewFactory>)
		       linker.requestBinding("br.com.galvidor.shelf.extra.utils.factories.ViewFactory", ImagePanOverlayView.class, getClass().getClassLoader());
	_rendererFactory = (Binding<RendererFactory>)
                       linker.requestBinding("br.com.galvidor.shelf.extra.content.RendererFactory", ImagePanOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	injectMembersBindings.add(_viewFactory);
	injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
	// Direct assignment works because the target fields are package-private and this adapter
	// shares their package.
	object._viewFactory = _viewFactory.get();   
    object._rendererFactory = _rendererFactory.get();    
  }

}
