package br.com.galvidor.shelf.extra.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <p>Dagger binding for {@link PersistenceUtils}.</p>
 *
 * <p>NOTE: Automatically generated, DO NOT EDIT!</p>
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
  implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.operation.PersistenceUtils", "members/br.com.galvidor.shelf.extra.operation.PersistenceUtils", true, PersistenceUtils.class);
  }


  @Override
  public PersistenceUtils get() {
    PersistenceUtils result  = new PersistenceUtils();
    return result;
  }

}
