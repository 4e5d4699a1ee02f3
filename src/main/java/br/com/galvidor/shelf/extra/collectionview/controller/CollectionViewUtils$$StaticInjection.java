/*
 * Sets CollectionViewUtils's static ArticleViewUtils field from the object graph: attach looks up
 * the binding by class name, and inject, which must come after attach, stores that binding's get()
 * result.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * An injection hook for static fields in {@code br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils}.
 */
public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
    private Binding<ArticleViewUtils> _articleViewUtils;

    /**
     * Initializes bindings for static field injections.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class,
            getClass().getClassLoader());
    }

    /**
     * Injects static fields.
     */
    @Override
    public void inject() {
        // The field is static, so every CollectionViewUtils instance sees the value from the most
        // recent call.
        CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
    }
}
