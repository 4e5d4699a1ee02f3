/*
 * Provides ProofingUtils by calling its no-arg constructor; it has no dependencies to attach.
 */
package br.com.galvidor.shelf.extra.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

  public ProofingUtils$$InjectAdapter() {
    // True marks the binding as a singleton, so the graph keeps one shared ProofingUtils.
    super("br.com.galvidor.shelf.extra.proofing.ProofingUtils", "members/br.com.galvidor.shelf.extra.proofing.ProofingUtils", true, ProofingUtils.class);
  }


  @Override
  public ProofingUtils get() {
    ProofingUtils result = new ProofingUtils();
    return result;
  }

}
