package br.com.galvidor.shelf.extra.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import br.com.galvidor.shelf.extra.R;

/**
 * Shown over the sign in dialog while the sign in runs. Cancelling it stops waiting for the
 * result; the sign in itself goes on.
 */
public class AuthProgressDialog extends DialogFragment {
    private NativeAuthenticationFragment _authFragment = null;

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getResources().getString(R.string.authenticationDialogTitle));
        // Only the back button cancels; a touch outside does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Null unless setAuthFragment was called on this instance, as with a dialog the system
        // recreated; then cancelling only closes the dialog.
        if (_authFragment != null) {
            _authFragment.cleanupAfterDialog();
        }
    }
}
