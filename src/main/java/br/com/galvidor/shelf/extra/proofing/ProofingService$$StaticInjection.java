/*
 * Fills ProofingService's static _proofingUtils field: attach looks up the ProofingUtils binding,
 * then inject assigns its instance, so attach must run first.
 */
package br.com.galvidor.shelf.extra.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
  private Binding<ProofingUtils> _proofingUtils;

  @Override
  public void attach(Linker linker) {
    _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ProofingService._proofingUtils = _proofingUtils.get();
  }
}
