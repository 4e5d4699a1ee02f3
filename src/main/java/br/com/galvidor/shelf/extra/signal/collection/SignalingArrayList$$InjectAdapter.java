/*
 * Dagger binding that supplies SignalingArrayList through its no-argument constructor. The false
 * flag leaves it unscoped, so each get returns a new list. Building a list reads the static
 * factory, so static injection must have run first.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code SignalingArrayList}s.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.signal.collection.SignalingArrayList<E>", "members/br.com.galvidor.shelf.extra.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }
}
