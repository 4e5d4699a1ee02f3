package br.com.galvidor.shelf.extra.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.articlemodel.parser.OverlayType;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.SignInOperation;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 *
 * This class contains several UI methods to deal with the interaction that the user has
 * when dealing with the authentication screen.
 *
 */
public class NativeAuthenticationFragment extends DialogFragment {
    /**
     * These fields are filled by the application graph in the constructor, so they are usable from
     * onCreateDialog onward, including after the system recreates the fragment.
     */
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject SettingsService _settingsService;

    private View _view = null;
    /**
     * Keyed by EditText resource ID, holding at most one watcher per field; the capacity of 2
     * matches the two input fields that get watchers.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    /**
     * Set while the progress dialog is up; it is saved across recreation so onResume can reattach
     * to that dialog or dismiss it.
     */
    private boolean _progressDialogShowing = false;
    private AuthenticationHandler _handler = null;
    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    public NativeAuthenticationFragment() {
        super();
        // Injection happens here rather than in onAttach, so even the no-argument constructor the
        // framework uses on recreation gets its dependencies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * This method shows the authentication dialog.
     *
     * @param activity The activity to display the dialog on.
     */
    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager manager = (null == activity) ? null : activity.getFragmentManager();

        // Do not show again if already showing
        if (null != manager && null == manager.findFragmentByTag("AuthDialog")) {
            new NativeAuthenticationFragment().show(manager, "AuthDialog");
            // Running pending transactions right away makes the new fragment findable by tag at
            // once, so a second call in the same frame sees it and returns.
            manager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.authenticationDialogTitle));

        // The handler is created per dialog and is detached in onPause and after the progress
        // dialog closes.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);
        Button button = (Button) _view.findViewById(R.id.auth_button_positive);
        button.setOnClickListener(_signInButtonClickListener);
        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);

        // A null result means the link was hidden; its click listener is only set when a usable
        // URI came back, so the stored URI is non-null whenever it can be clicked.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);

        _createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(), _createAccountListener);

        // Only non-null after recreation; restores the error-clearing watchers and whether the
        // progress dialog was up.
        if (null != savedInstanceState) {
            restoreTextWatchers(savedInstanceState);

            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        Dialog dialog = builder.create();
        // Pan mode keeps the focused field visible above the soft keyboard without resizing the
        // dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Allow the user to cancel the dialog by touching outside of it
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so losing the network while paused shows the error, and
        // getting it back clears only the no-network message.
        validateNetwork(); // Make sure the network is OK.
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        //used to validate input if focus in fragment lost
        authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        //used to validate input if focus in fragment lost
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // Figure out if we were showing progress on resume.
        if (_progressDialogShowing) {
            // This assumes the progress dialog is still in the fragment manager whenever the flag
            // is set; a null here would throw.
            AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);

            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();
            // Any current operation that is not a sign-in, or a sign-in that failed, means
            // authentication ended while paused, so the result is delivered now with a null
            // argument.
            if (!(op instanceof SignInOperation) || op.getState() == OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
        }
    }

    /**
     * Each watched field's error text is saved under its resource ID as a string key, and
     * restoreTextWatcher reads that same key.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        if (_progressDialogShowing) {
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the handler attach in onResume so no callbacks reach a paused fragment.
        _handler.detach();
    }

    /**
     * Gets the auth ID.
     *
     * @return The auth ID.
     */
    public String getAuthId() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        return authIdInput.getText().toString();
    }

    /**
     * Gets the password.
     *
     * @return The password.
     */
    public String getPassword() {
        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        return passwordInput.getText().toString();
    }

    /**
     * Shows the error, returns true if displayed.
     *
     * @param error The error to display.
     */
    public boolean showError(String error) {
        boolean errorDisplayed = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        // If the error text view is already populated, don't overwrite it. Otherwise,
        // longer error messages that were more important would be overwritten with more generic,
        // shorter messages.
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(error);
            errorDisplayed = true;
        }

        return errorDisplayed;
    }

    /**
     * Clears the error text, but only if the current error text matches provided string, hence
     * will not clear changed error text
     *
     * @return True if an error was actually cleared, false if the error to be cleared wasn't set.
     */
    public boolean clearError(String errorText) {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        // Clears only an exact match, so clearing one error, such as the no-network error, leaves
        // a different error that has replaced it.
        if (errorView.getText() != null && errorView.getText().equals(errorText)) {
            errorView.setText("");
            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Clears the error text.
     *
     * @return True if an error was actually cleared, false if no error was being shown.
     */
    public boolean clearError() {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        if (errorView.getText() != null &&
                errorView.getText().length() > 0) {
            errorView.setText("");

            // Remove the text watchers as well
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);
                removeTextWatcher(resourceId, tw);
            }

            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Shows the error and puts text watchers on both input fields that clear the error.
     *
     * @param error The error to display.
     */
    public void showTransientError(String error) {
        if (showError(error)) {
            addClearingTextWatcher(R.id.auth_edit_id, error);
            addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    /**
     * Shows the error and puts a text watcher on the input field that is tied to the field.
     *
     * @param error The error to display.
     * @param editTextId The resource ID for the given edit text.
     */
    public void showTransientError(String error, int editTextId) {
        if (showError(error)) {
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Clears the error and removes the text watcher.
     *
     * @param editTextId The resource ID for the given edit text.
     * @param textWatcher The text watcher for the given edit text ID.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
        // If the shown error has changed, both the watcher and the map entry stay until that error
        // is cleared.
        if (clearError(errorText)) {
            // Remove the text watchers as well
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    /**
     * Validates the auth ID input. Sets error UI if not valid.
     *
     * @return True if the auth ID checks out.
     */
    private boolean validateAuthIdInput() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Whitespace-only input counts as valid; only an empty field fails.
        boolean valid = !Strings.isNullOrEmpty(authIdInput.getText().toString());

        if (!valid) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
        }

        return valid;
    }

    /**
     * Validates the password
     *
     * @return True if the password checks out
     */
    private boolean validatePasswordInput() {
        final String password = getPassword();
        final boolean valid = (null != password) && (password.length() > 0);

        if (!valid) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
        }

        return valid;
    }

    /**
     * Validates the network. This updates the UI.
     *
     * @return True if the network checks out.
     */
    private boolean validateNetwork() {
        String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();

        if (!hasNetwork) {
            showError(noNetworkError);
        } else {
            clearError(noNetworkError);
        }

        return hasNetwork;
    }

    /**
     * Checks to see if the network is available and all the input fields are valid.
     *
     * @return True if we're good to go.
     */
    public boolean isReadyToStartAuthentication() {
        // Short-circuit order: with no network the field checks do not run, so the no-network
        // message is not replaced by a field error.
        return validateNetwork() && validateAuthIdInput() && validatePasswordInput();
    }

    /**
     * Shows the progress dialog.
     */
    public void showProgressDialog() {
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        // The flag is set after show, so it is only true once the dialog has been added.
        _progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    /**
     * Hides the progress dialog.
     */
    public void dismissProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            AuthProgressDialog dialog = (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");
            if (null != dialog) {
                // State-loss tolerant dismissal lets this run after onSaveInstanceState, such as
                // when auth finishes in the background.
                dialog.dismissAllowingStateLoss();
            } else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        } else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }

        // This runs even when no dialog or fragment manager was found, so the flag and handler
        // attachment are always reset.
        cleanupAfterDialog();
    }

    public void cleanupAfterDialog() {
        _handler.detach();
        _progressDialogShowing = false;
    }

    /*
     * Sets up the done button handler. If the user is logging in.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Catch soft-keyboard actions or hard keyboard enter keydown events and
            // kick off authentication.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }

            // Returning false leaves default handling, such as closing the keyboard, in place.
            return false;
        }
    };

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        String errorMsg = savedInstanceState.getString(Integer.toString(editTextId));
        // A missing key means the field had no active watcher when the state was saved.
        if (null != errorMsg) {
            addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    private void addClearingTextWatcher(int id, String error) {
        EditText view = (EditText) _view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    private void addClearingTextWatcherToView(EditText view, String error) {
        ErrorClearingTextWatcher tw =
                new ErrorClearingTextWatcher(this, view.getId(), error);
        // The new watcher is attached before the old one is removed, and the old removal is
        // posted, so the field is never briefly unwatched.
        view.addTextChangedListener(tw);

        // Remove the watcher we may currently have
        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
        if (oldTw != null) {
            removeTextWatcher(view.getId(), oldTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
        }

        // We need to save this somewhere to clear errors later
        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // Removal is deferred to the view's message queue, likely because a watcher may ask to be
        // cleared from inside its own text callback.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        });
    }

    // External intent handler
    private View.OnClickListener _forgotPasswordListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
        TextView uiLink = (TextView) _view.findViewById(linkId);

        if (null != destinationUrl) {
            Uri uri = Uri.parse(destinationUrl);
            // A URL without a scheme such as http is treated as unusable and hides the link, as
            // does a null URL.
            if ((null != uri) && (null != uri.getScheme())) {
                uiLink.setOnClickListener(listener);

                return uri;
            }

            uiLink.setVisibility(View.GONE);
        } else {
            uiLink.setVisibility(View.GONE);
        }

        return null;
    }
}
