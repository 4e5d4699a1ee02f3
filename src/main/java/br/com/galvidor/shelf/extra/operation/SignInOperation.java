/*
 * Signs a user in by handing the stored username and password to the injected authentication
 * provider when the operation runs.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void>
{

    private final String _password;
    private final String _username;

    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignInOperation(String username, String password)
    {
        super(true);
        this._username = username;
        this._password = password;
        // Marks this sign-in as cancelable through the inherited flag.
        this._isCancelable = true;
    }

    @Override
    protected void doWork()
        throws Throwable
    {
        _authenticationProvider.authenticate(_username, _password, null);
    }
}
