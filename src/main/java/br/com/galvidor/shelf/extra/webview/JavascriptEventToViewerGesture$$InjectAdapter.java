/*
 * Supplies the gesture handler's detector field through Dagger's linker: attach asks the linker
 * for the DpsGestureDetector binding, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies the bound instance into the target's field. attach must run
 * before injectMembers, because the field binding stays null until then.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the fields of {@link JavascriptEventToViewerGesture}.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
    implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key and false singleton flag make this binding inject members of an
    // existing object rather than construct one.
    super(null, "members/br.com.galvidor.shelf.extra.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }

}
