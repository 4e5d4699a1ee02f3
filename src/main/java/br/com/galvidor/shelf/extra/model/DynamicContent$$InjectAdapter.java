/*
 * Dagger binding that builds DynamicContent objects and fills their injected fields. attach
 * resolves a SignalFactory binding and the members binding of ContentElement through the linker,
 * and getDependencies reports both. get constructs through the no-argument constructor and then
 * calls injectMembers. attach must run before get or injectMembers, because both binding fields
 * stay null until then.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class  DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements MembersInjector<DynamicContent>, Provider<DynamicContent> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ContentElement> supertype;

  public DynamicContent$$InjectAdapter() {
    // The false argument makes this binding non-singleton, so each get call builds a new object.
    super("br.com.galvidor.shelf.extra.model.DynamicContent<T>", "members/br.com.galvidor.shelf.extra.model.DynamicContent", false, DynamicContent.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", DynamicContent.class, getClass().getClassLoader());
    supertype = (Binding<ContentElement>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.ContentElement", DynamicContent.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicContent get() {
    DynamicContent result = new DynamicContent();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicContent object) {
    object._signalFactory = _signalFactory.get();
    // Delegates to ContentElement's members binding so that the inherited injected fields are
    // filled as well.
    supertype.injectMembers(object);
  }

}
