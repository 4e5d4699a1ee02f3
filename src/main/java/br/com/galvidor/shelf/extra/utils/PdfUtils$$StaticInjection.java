/*
 * Fills the static PdfUtils._preferencesService field: attach asks the linker for the
 * PreferencesService binding, and inject later copies that binding's instance into the field, so
 * attach must run before inject.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection for {@link PdfUtils}.
 */
public final class PdfUtils$$StaticInjection extends StaticInjection {
    private Binding<PreferencesService> _preferencesService;

    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        PdfUtils._preferencesService = _preferencesService.get();
    }
}
