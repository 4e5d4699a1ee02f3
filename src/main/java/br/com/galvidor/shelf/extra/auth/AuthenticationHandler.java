package br.com.galvidor.shelf.extra.auth;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerException;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.SignInOperation;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Runs the sign in for a native sign in dialog and shows its outcome there. Created by
 * {@link AuthenticationHandlerFactory}; attached while the dialog is resumed.
 */
public class AuthenticationHandler {
    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    ThreadUtils _threadUtils;

    private final NativeAuthenticationFragment _fragment;

    /**
     * The sign in this handler waits for, or null.
     */
    private SignInOperation _operation = null;

    AuthenticationHandler(NativeAuthenticationFragment fragment) {
        _fragment = fragment;
    }

    /**
     * Starts signing in with what the user entered, if the input and the network are fine.
     */
    public void handleAuthentication() {
        // A tracked sign in blocks a second one, so repeated taps start nothing new.
        if (_operation == null && _fragment.isReadyToStartAuthentication()) {
            _fragment.showProgressDialog();

            SignInOperation operation = _authenticationModel.signIn(_fragment.getAuthId(), _fragment.getPassword());
            if (operation != null) {
                track(operation);
            } else {
                // signIn returns null while a sign out runs; with no operation the generic failure
                // message is shown.
                _fragment.dismissProgressDialog();
                respondToAuthentication(null);
            }
        }
    }

    /**
     * Starts listening to the sign in that runs, if any.
     */
    public void attach() {
        // Picks up a sign in started while no handler was attached, so its outcome still reaches
        // this dialog.
        Operation<?> operation = _authenticationModel.getCurrentStateChangingOperation();
        if (operation instanceof SignInOperation) {
            track((SignInOperation) operation);
        }
    }

    public void detach() {
        if (_operation != null) {
            // Removing the handler keeps a detached dialog from being touched when the sign in
            // ends.
            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }
        _operation = null;
    }

    private void track(SignInOperation operation) {
        _operation = operation;
        operation.getRemovedSignal().add(_operationRemovedHandler);

        // It may have ended before the handler was added
        if (operation.isDone()) {
            finish(operation);
        }
    }

    private void finish(final Operation<Void> operation) {
        // The removed signal may dispatch off the UI thread, and the fragment must be updated on
        // it.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the result if the handler was detached or now tracks another operation by
                // the time this runs. track and the removed signal can both call finish; the first
                // run clears _operation, so the second does nothing.
                if (_operation == operation) {
                    detach();
                    _operation = null;
                    _fragment.dismissProgressDialog();
                    respondToAuthentication(operation);
                }
            }
        });
    }

    /**
     * Closes the sign in dialog when the user is signed in, else shows why the sign in failed.
     *
     * @param operation the finished sign in, or null if it is not known.
     */
    public void respondToAuthentication(Operation<?> operation) {
        if (_authenticationModel.isSignedIn()) {
            _fragment.dismissAllowingStateLoss();
        } else {
            // With no operation or no throwable, the generic failure message is shown.
            Throwable throwable = (operation != null) ? operation.getThrowable() : null;
            String message = null;
            if (throwable instanceof ViewerException) {
                message = ((ViewerException) throwable).getUserFacingErrorMessage();
            }
            // A ViewerException without a user-facing message falls back to these texts; an
            // IOException means no network.
            if (message == null) {
                message = MainApplication.getResourceString(throwable instanceof IOException ? R.string.authenticationNoNetwork : R.string.authenticationFailedNotTemporary);
            }
            _fragment.showTransientError(message);
        }
    }

    /**
     * One instance, so detach removes the same handler that track added.
     */
    private final Signal.Handler<Operation<Void>> _operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            finish(operation);
        }
    };
}
