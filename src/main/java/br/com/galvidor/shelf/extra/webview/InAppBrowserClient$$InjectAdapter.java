/*
 * Members injector for InAppBrowserClient. attach resolves the NetworkUtils and
 * SharedResourceUtils bindings from the Linker by class-name key, getDependencies lists both as
 * members-injection dependencies, and injectMembers assigns their instances to the client's
 * fields. With a null provide key it cannot create clients; it only fills in ones whose
 * constructor calls inject on the application graph.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public InAppBrowserClient$$InjectAdapter() {
        super(null, "members/br.com.galvidor.shelf.extra.webview.InAppBrowserClient", false, InAppBrowserClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", InAppBrowserClient.class, getClass()
                .getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", InAppBrowserClient.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(InAppBrowserClient object) {
        // Both bindings are set only in attach, so this must follow linking.
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
