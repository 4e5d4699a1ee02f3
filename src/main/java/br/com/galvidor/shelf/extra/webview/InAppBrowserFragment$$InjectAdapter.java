/*
 * Lets Dagger both create and inject InAppBrowserFragment. attach requests the WebViewUtils,
 * ExternalIntentHandler and WebViewClientFactory bindings from the Linker by class-name key, and
 * getDependencies reports all three as members-injection dependencies. injectMembers copies their
 * instances into the fragment's fields. Unlike the members-only adapters, it passes a provide key
 * and implements Provider, so get can build a fragment with its no-argument constructor.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>,
        Provider<InAppBrowserFragment> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.webview.InAppBrowserFragment",
                "members/br.com.galvidor.shelf.extra.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // These bindings are null until attach runs, so get and injectMembers depend on linking
        // first.
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.web.WebViewUtils", InAppBrowserFragment.class, getClass()
                .getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExternalIntentHandler",
                InAppBrowserFragment.class, getClass().getClassLoader());
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.webview.WebViewClientFactory",
                InAppBrowserFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    @Override
    public InAppBrowserFragment get() {
        // get constructs and then injects, so a fragment it returns already has all three fields
        // set; each call yields a new instance.
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(InAppBrowserFragment object) {
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }
}
