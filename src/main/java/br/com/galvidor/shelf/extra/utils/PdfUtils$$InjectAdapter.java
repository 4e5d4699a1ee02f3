package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link PdfUtils}.
 */
public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {
    public PdfUtils$$InjectAdapter() {
        // The false flag means a new PdfUtils is built on each request.
        super("br.com.galvidor.shelf.extra.utils.PdfUtils", "members/br.com.galvidor.shelf.extra.utils.PdfUtils", false, PdfUtils.class);
    }

    /**
     * Returns the fully injected {@link PdfUtils} instance.
     */
    @Override
    public PdfUtils get() {
        // Static fields are not injected here. They are set only by the static injection class.
        PdfUtils result = new PdfUtils();
        return result;
    }
}
