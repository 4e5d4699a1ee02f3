/*
 * Dagger members injector for AbstractContentViewModel. attach asks the linker for the
 * SignalFactory binding, getDependencies reports that binding as a members-injection dependency,
 * and injectMembers copies the bound instance into the package-private field. attach must run
 * before injectMembers, because the binding field stays null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.model;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // A null provide key plus a members/ key means this binding only fills fields of existing
    // instances; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
