/*
 * Dagger binding that fills the injectable field of a PdfAssetView and then hands the same object
 * to the AssetView members binding. attach must run before injectMembers, because attach resolves
 * both bindings through the Linker. getDependencies lists both only as members-injection
 * dependencies, because this binding never constructs the view itself.
 */
package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the members of {@link PdfAssetView}, and its superclasses. 
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView> implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;

  private Binding<br.com.galvidor.shelf.extra.content.AssetView> supertype;

  public PdfAssetView$$InjectAdapter() {
    // A null provide key and a false singleton flag make this a members-only adapter: it can fill
    // fields but cannot supply instances.
    super(null, "members/br.com.galvidor.shelf.extra.content.PdfAssetView", false, br.com.galvidor.shelf.extra.content.PdfAssetView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
    supertype = (Binding<AssetView>)linker.requestBinding("members/br.com.galvidor.shelf.extra.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PdfAssetView object) {
    object._preferencesService = _preferencesService.get();
    // Superclass fields are injected after this class's own field, through the AssetView members
    // binding.
    supertype.injectMembers(object);
  }

}
