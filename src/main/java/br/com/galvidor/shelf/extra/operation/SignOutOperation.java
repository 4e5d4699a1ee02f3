/*
 * Signs the current user out by calling logout on the injected authentication provider, which
 * stays null unless members injection runs before doWork.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignOutOperation extends Operation<Void>
{

    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignOutOperation()
    {
        super(true);
    }

    @Override
    protected void doWork()
        throws Throwable
    {
        _authenticationProvider.logout();
    }

}
