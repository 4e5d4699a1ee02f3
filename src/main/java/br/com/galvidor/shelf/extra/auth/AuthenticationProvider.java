package br.com.galvidor.shelf.extra.auth;

import br.com.galvidor.shelf.extra.entitlement.EntitlementException;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;

import java.io.IOException;

/**
 * A service that signs the user in and out. Its changed signal dispatches "isAuthenticated"
 * (Boolean values), "authTokenChanged" (the tokens) and "hasAuthentication" (Boolean values).
 */
public interface AuthenticationProvider {
    /**
     * True if the project lets users sign in at all.
     */
    boolean hasAuthentication();

    /**
     * True if users sign in through a web page instead of the native dialog.
     */
    boolean isAuthenticationUsingWebView();

    /**
     * The value the "isAuthenticated" change reports; AuthenticationModel exposes it as
     * isSignedIn.
     */
    boolean isAuthenticated();

    /**
     * The auth token of the signed in user, or null.
     */
    String getAssociatedToken();

    /**
     * Signs in with the given credentials. Blocks on the network.
     *
     * @param origin passed on as the origin of the resulting change, may be null.
     */
    void authenticate(String username, String password, Object origin) throws IOException, EntitlementException;

    /**
     * Signs out. Blocks on the network.
     */
    void logout();

    /**
     * AuthenticationModel passes on only "isAuthenticated" and "hasAuthentication" and ignores
     * "authTokenChanged".
     */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
