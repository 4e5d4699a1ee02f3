package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<VideoOverlayView>} implementation which satisfies
 * dependencies through injected fields.
 * <p>
 * This binding injects fields only; constructor parameters are not injected
 * with this class.
 * <p>
 * This class depends on {@code Binding} objects for each of the annotated fields
 * in the class definition. For {@code Foo} with injectable fields
 * {@code @Inject Bar bar} and {@code @Inject @Named("baz") Baz baz}, this is
 * the (approximate) corresponding member injector code.
 *
 * <pre>
 * class Foo$MembersInjector implements MembersInjector&lt;Foo&gt; {
 *   private final Binding&lt;Bar&gt; f0;
 *   private final Binding&lt;Baz&gt; f1;
 *
 *   public Foo$MembersInjector() {
 *     super();
 *   }
 *
 *   public void attach(Linker linker) {
 *     f0 = linker.requestBinding("com.example.Bar", Foo.class);
 *     f1 = linker.requestBinding("@javax.inject.Named(value=baz)/com.example.Baz", Foo.class);
 *   }
 *
 *   public void getDependencies(Set&lt;Binding&lt;?&gt;&gt; required, Set&lt;Binding&lt;?&gt;&gt; injectMembers) {
 *     injectMembers.add(f0);
 *     injectMembers.add(f1);
 *   }
 *
 *   public void injectMembers(Foo foo) {
 *     foo.bar = f0.get();
 *     foo.baz = f1.get();
 *   }
 * }
 * </pre>
 *
 */
public final class VideoOverlayView$$InjectAdapter
    extends Binding<VideoOverlayView>
    implements MembersInjector<VideoOverlayView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  public VideoOverlayView$$InjectAdapter() {
    // The key is members-only with no provider key, so the view is built by its own constructor
    // and only injected here.
    super(null, "members/br.com.galvidor.shelf.extra.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names with no qualifier, so each field takes the graph's
    // single unqualified binding of that type.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MediaPlaybackManager", VideoOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", VideoOverlayView.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.factories.ViewFactory", VideoOverlayView.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve dependencies of {@code @Provides} methods,
   * {@code @Singleton} annotated types, {@code MembersInjector}s and eager bindings.
   * Also used to retrieve all transitive dependencies of linked 
   * {@code @Inject} constructors as {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as members-injection dependencies, so the graph links them before any injectMembers
    // call.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  /**
   * Fills fields defined in {@code VideoOverlayView}
   * with values from the object graph.
   * <p>
   * This method fills all fields annotated with {@code @Inject},
   * including super class fields.
   */
  @Override public void injectMembers(VideoOverlayView object) {
    // Assigns fields directly, which is why the @Inject fields in VideoOverlayView must not be
    // private.
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
  }
}
