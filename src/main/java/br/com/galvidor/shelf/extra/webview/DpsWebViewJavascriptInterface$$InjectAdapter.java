/*
 * Wires DpsWebViewJavascriptInterface's two injected fields for Dagger. attach asks the Linker for
 * the ExternalIntentHandler and ThreadUtils bindings by class-name key, and getDependencies
 * reports both as members-injection dependencies. injectMembers then copies each binding's
 * instance into the object's package-private fields. The null provide key means it only injects
 * into instances built elsewhere, as the interface's constructor does through the application
 * graph.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements
        MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        super(null, "members/br.com.galvidor.shelf.extra.webview.DpsWebViewJavascriptInterface", false,
                DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        // The bindings stay null until the linker calls attach, so injectMembers must run after
        // linking or it throws NullPointerException.
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExternalIntentHandler",
                DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils",
                DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
