package br.com.galvidor.shelf.extra.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory {
    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory() {
    }

    /**
     * Each call returns a new handler for the given sign in dialog.
     */
    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment fragment) {
        AuthenticationHandler result = new AuthenticationHandler(fragment);
        // Fills the handler's @Inject fields; its constructor takes only the fragment and is not
        // annotated for injection.
        _applicationGraph.inject(result);
        return result;
    }
}
