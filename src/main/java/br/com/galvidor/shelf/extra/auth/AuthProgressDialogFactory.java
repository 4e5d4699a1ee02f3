/*
 * Hands out a new AuthProgressDialog on each call, so callers can get progress dialogs through
 * injection.
 */
package br.com.galvidor.shelf.extra.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
    @Inject
    public AuthProgressDialogFactory() {
    }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
