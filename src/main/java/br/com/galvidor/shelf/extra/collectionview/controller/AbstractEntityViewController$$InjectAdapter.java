/*
 * Dagger members injector for AbstractEntityViewController. The linker first calls attach, which
 * looks up bindings for the two field types by their class names. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers then copies each binding's current
 * value into the controller's package-private fields, so attach must run before injectMembers.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for AbstractEntityViewController's injected fields.
 */
public final class AbstractEntityViewController$$InjectAdapter
        extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController>
{
    /**
     * Stays null until attach runs, and injectMembers dereferences it.
     */
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreferencesService> _preferencesService;

    public AbstractEntityViewController$$InjectAdapter()
    {
        // A null provide key and the "members/" key make this binding inject fields only; it never
        // constructs a controller, and false marks it as not a singleton.
        super(null, "members/br.com.galvidor.shelf.extra.collectionview.controller.AbstractEntityViewController",
                false,
                AbstractEntityViewController.class);
    }

    @Override public void attach(Linker linker)
    {
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", AbstractEntityViewController.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preferencesService);
    }

    @Override public void injectMembers(AbstractEntityViewController object)
    {
        // Writes package-private fields directly, so this adapter must stay in the controller's
        // package.
        object._authenticationModel = _authenticationModel.get();
        object._preferencesService = _preferencesService.get();
    }
}
