package br.com.galvidor.shelf.extra.extensibility.user;

import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CQMUser>} implementation which satisfies
 * requests for {@code Provider<CQMUser>} as well as the
 * injection of its injectable members.
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser>
        implements MembersInjector<CQMUser>, Provider<CQMUser> {
    /**
     * These bindings are filled in attach() and must be linked before get() or injectMembers() is
     * used.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CQMCordovaPlugin> supertype;

    /**
     * Creates a new binding to {@code CQMUser},
     * and registers it to the injector.
     */
    public CQMUser$$InjectAdapter() {
        // The third argument marks the binding as not a singleton, so every get() builds a new
        // CQMUser.
        super("br.com.galvidor.shelf.extra.extensibility.user.CQMUser",
                "members/br.com.galvidor.shelf.extra.extensibility.user.CQMUser",
                false, CQMUser.class);
    }

    /**
     * Obtains references to each of the bindings on which this binding depends.
     *
     * The superclass does nothing here.
     */
    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding(
                "br.com.galvidor.shelf.extra.entitlement.EntitlementService",
                CQMUser.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding(
                "br.com.galvidor.shelf.extra.auth.AuthenticationModel",
                CQMUser.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding(
                "br.com.galvidor.shelf.extra.utils.NetworkUtils",
                CQMUser.class, getClass().getClassLoader());
        // This is the members-only binding of the superclass, requested so fields declared on
        // CQMCordovaPlugin are injected as well.
        supertype = (Binding<CQMCordovaPlugin>)linker.requestBinding(
                "members/br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin",
                CQMUser.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the dependencies of this binding to {@code getBindings}.
     *
     * The superclass does nothing here.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All bindings here are member-injection dependencies; none is listed as a get dependency
        // because construction takes no arguments.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of {@code CQMUser},
     * with its dependent bindings injected as well.
     */
    @Override
    public CQMUser get() {
        // The CQMUser constructor already injects itself through the application graph, so here
        // the fields get assigned a second time.
        CQMUser result = new CQMUser();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields of a {@code CQMUser},
     * which must have already had their dependent bindings injected
     * (via #attach(Linker)).
     */
    @Override
    public void injectMembers(CQMUser object) {
        object._entitlementService = _entitlementService.get();
        object._authenticationModel = _authenticationModel.get();
        object._networkUtils = _networkUtils.get();
        // Injects the superclass members after this class's own fields.
        supertype.injectMembers(object);
    }
}
