/*
 * Dagger binding that supplies SignalingHashMap through its no-argument constructor. The false
 * flag leaves it unscoped, so each get yields a new map, which depends on the static factory
 * already being set.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code SignalingHashMap}s.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.signal.collection.SignalingHashMap<K, V>", "members/br.com.galvidor.shelf.extra.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }
}
