package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing injection for a given type.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
    implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {

  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The keys are the fully qualified names, and the members/ key is the one used for field
    // injection. Each injection creates a new instance.
    super("br.com.galvidor.shelf.extra.content.overlays.BackgroundAudioService", "members/br.com.galvidor.shelf.extra.content.overlays.BackgroundAudioService", NOT_SINGLETON, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Bindings are resolved by the string key, so these must match the injected types exactly.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MediaPlaybackManager", BackgroundAudioService.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.content.overlays.OverlayFactory", BackgroundAudioService.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.  Other bindings
   * that are injected are added to the injectMembersBindings set.  All
   * other bindings  are added to the "getBindings" set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both fields are field-injected dependencies, so they go in the members-injection set and
    // none are constructor dependencies.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public BackgroundAudioService get() {
    // Built with the no-argument constructor and then field-injected. Android-created instances
    // get the same field injection in onCreate through the application graph.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code T}.
   */
  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
