/*
 * Supplies DistilledCardTemplate instances to Dagger by calling the no-argument constructor; the
 * class has no injected instance fields, so nothing is injected after construction.
 */
package br.com.galvidor.shelf.extra.model;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder<DistilledCardTemplate>} implementation which satisfies
 * dependencies of instances of this class.
 */
public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    // The arguments are the provide key, the members key, false for a non-singleton binding, and
    // the class that requires the binding, so each get call returns a new object.
    super("br.com.galvidor.shelf.extra.model.DistilledCardTemplate", "members/br.com.galvidor.shelf.extra.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    DistilledCardTemplate result = new DistilledCardTemplate();
    return result;
  }

}
