/*
 * Lets Dagger create LayoutCardTemplate instances through the package-private no-argument
 * constructor, which marks each new object as already persisted; every get call builds a fresh
 * instance, with no member injection.
 */
package br.com.galvidor.shelf.extra.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter
        extends Binding<LayoutCardTemplate>
        implements Provider<LayoutCardTemplate> {
    public LayoutCardTemplate$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate", "members/br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
    }

    @Override
    public LayoutCardTemplate get() {
        LayoutCardTemplate result = new LayoutCardTemplate();
        return result;
    }
}
