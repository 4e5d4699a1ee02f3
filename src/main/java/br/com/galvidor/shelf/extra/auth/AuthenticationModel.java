/*
 * Shows views the user's signed in state, read from an AuthenticationProvider, and starts sign in
 * or sign out as operations this model owns. signIn and signOut share one lock. This makes
 * checking for a running state-changing operation and starting a new one a single step for their
 * callers. Changes from the provider are renamed and sent out again on the UI thread through this
 * model's own signal. The OperationOwner methods all forward to one delegate.
 */
package br.com.galvidor.shelf.extra.auth;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationOwner;
import br.com.galvidor.shelf.extra.operation.OperationOwnerDelegate;
import br.com.galvidor.shelf.extra.operation.SignInOperation;
import br.com.galvidor.shelf.extra.operation.SignOutOperation;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The signed in state as the views see it. Sign in and sign out run as operations owned by this
 * model, one at a time. The changed signal dispatches "isSignedIn" and "hasAuthentication" on the
 * UI thread.
 */
@Singleton
public class AuthenticationModel implements OperationOwner {
    private final AuthenticationProvider _authenticationProvider;
    private final OperationFactory _operationFactory;
    private final ThreadUtils _threadUtils;
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    /**
     * Keeps track of the operations registered with this model and reports which state-changing
     * one is running.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * Guards signIn and signOut, so two threads cannot interleave between checking for a running
     * operation and starting one.
     */
    private final Object _stateChangeLock = new Object();

    /**
     * Held here because signals keep their handlers weakly.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _providerChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(final PropertyChange<AuthenticationProvider> change) {
            final String propertyName;
            // Maps provider names to model names: "isAuthenticated" becomes "isSignedIn", and
            // "hasAuthentication" keeps its name.
            if ("isAuthenticated".equals(change.getPropertyName())) {
                propertyName = "isSignedIn";
            } else if ("hasAuthentication".equals(change.getPropertyName())) {
                propertyName = "hasAuthentication";
            } else {
                // Any other provider property, such as "authTokenChanged", is not a change of this
                // model and is dropped.
                return;
            }

            // Posting the dispatch keeps this model's listeners on the UI thread, whatever thread
            // the provider dispatched from.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The old value, the new value and the origin pass through as they are; only
                    // the property name and the source object change.
                    _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, propertyName, change.getOldValue(), change.getNewValue(), change.getOrigin()));
                }
            });
        }
    };

    @Inject
    public AuthenticationModel(AuthenticationProvider authenticationProvider, OperationFactory operationFactory, SignalFactory signalFactory, ThreadUtils threadUtils) {
        _authenticationProvider = authenticationProvider;
        _operationFactory = operationFactory;
        _threadUtils = threadUtils;
        _changedSignal = signalFactory.createSignal();

        // The model registers once, here, so it follows the provider for its whole life.
        _authenticationProvider.getChangedSignal().add(_providerChangedHandler);
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    public boolean isSignedIn() {
        // The value is read from the provider on each call, so it can be ahead of a change that
        // has not yet reached the UI thread.
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * True if the project lets users sign in.
     */
    public boolean hasAuthentication() {
        return _authenticationProvider.hasAuthentication();
    }

    public boolean isAuthenticationUsingWebView() {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    /**
     * Starts signing in, or returns the sign in already running. Returns null while a sign out runs.
     */
    public SignInOperation signIn(String username, String password) {
        synchronized (_stateChangeLock) {
            // For example, if a sign in is already running, the caller gets that same operation
            // back and the new username and password are not used; if a sign out is running, the
            // caller gets null.
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof SignInOperation) {
                return (SignInOperation) op;
            } else if (op != null) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, "Cannot sign in while %s runs", op);
                return null;
            }

            SignInOperation result = _operationFactory.createSignIn(this, username, password);
            // The operation is started while the lock is held, so a second call cannot run its
            // check until this start has returned.
            start(result);
            return result;
        }
    }

    /**
     * Starts signing out, or returns the sign out already running. Returns null while a sign in runs.
     */
    public SignOutOperation signOut() {
        synchronized (_stateChangeLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof SignOutOperation) {
                return (SignOutOperation) op;
            } else if (op != null) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, "Cannot sign out while %s runs", op);
                return null;
            }

            SignOutOperation result = _operationFactory.createSignOut(this);
            start(result);
            return result;
        }
    }

    private void start(Operation<?> operation) {
        try {
            operation.start();
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
        }
    }

    /*
     * OperationOwner
     */

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // signIn, signOut and the sign in handler's attach all find the running operation through
        // this method.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }
}
