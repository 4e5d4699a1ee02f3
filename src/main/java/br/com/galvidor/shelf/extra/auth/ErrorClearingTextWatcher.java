package br.com.galvidor.shelf.extra.auth;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches an input field of the sign in dialog and clears the error shown for it as soon as the
 * user edits the field.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
    private final NativeAuthenticationFragment _fragment;
    private final int _editTextId;
    private final String _errorText;

    /**
     * One watcher per input field, with the error text shown for that field.
     */
    public ErrorClearingTextWatcher(NativeAuthenticationFragment fragment, int editTextId, String errorText) {
        _fragment = fragment;
        _editTextId = editTextId;
        _errorText = errorText;
    }

    public String getErrorText() {
        return _errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, even when no error is shown. Passes itself and its text so the
        // fragment can tell this watcher's error from others.
        _fragment.clearTransientError(_editTextId, this, _errorText);
    }
}
