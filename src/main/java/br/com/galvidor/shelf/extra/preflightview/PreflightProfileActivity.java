/*
 * Shows the signed-in user's account screen: a toolbar with a back arrow, the display name taken
 * from the Adobe auth manager's user profile, and a sign-out entry. The role, company and address
 * views are hidden, so only the name is shown. Sign-out opens a confirmation dialog, and
 * confirming it calls logout and unpins every collection through the injected PinManager. A logout
 * observer is built in onCreate and registered from onStart to onStop; its success callback closes
 * the screen. Dependencies are injected in the constructor from the application graph.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity
{
	private Toolbar _toolbar;
	private TextView _titleTextView;
	private View _signOutTextView;

	private AlertDialog _logoutDialog;

	@Inject
	PinManager _pinManager;

	@Inject
	DeviceUtils _deviceUtils;

	private ImageView _profileAccountImageView;

	private TextView _profileNameTextView;

	private TextView _roleNameTextView;

	private TextView _companyNameTextView;

	private TextView _addressTextView;

	/**
	 * Stays null until onCreate builds it; onStart and onStop register and unregister this same
	 * instance.
	 */
	IAdobeAuthLogoutObserver _logoutClient = null;

	public PreflightProfileActivity()
	{
		// Injecting in the constructor means _pinManager and _deviceUtils are already set before
		// onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preflight_profile);

		_toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
		_titleTextView = (TextView) findViewById(R.id.profile_title);

		_titleTextView.setText(R.string.preflight_my_account);
		_toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
		_toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);

		// The toolbar's navigation arrow behaves the same as the system back button.
		_toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		_profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);
		_profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
		_roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
		_companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
		_addressTextView = (TextView) findViewById(R.id.address_text_view);
		_signOutTextView = findViewById(R.id.sign_out);

		_signOutTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				logOut();
			}
		});

		// The profile is read once, here, so the name on screen does not change later while the
		// activity stays alive.
		AdobeAuthUserProfile profile = com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager.sharedAuthManager().getUserProfile();

		_profileNameTextView.setText(profile.getDisplayName());
		_roleNameTextView.setVisibility(View.GONE);
		_companyNameTextView.setVisibility(View.GONE);
		_addressTextView.setVisibility(View.GONE);

		updateProfilePicture();

		// On success the activity finishes, which closes the account screen after sign-out. On
		// error the failure is only logged and the screen stays open.
		_logoutClient = new IAdobeAuthLogoutObserver()
		{
			@Override
			public void onSuccess()
			{
				finish();
			}

			@Override
			public void onError(AdobeAuthException authError)
			{
				DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
			}
		};
	}

	private void updateProfilePicture()
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// This pairs with onStop, so the observer is registered only while the activity is started
		// and is removed with the same instance.
		AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
	}

	private void logOut()
	{
		DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");

		// The dialog is built once, on the first tap, and reused for every later sign-out tap.
		if (_logoutDialog == null)
		{
			_logoutDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.preflight_sign_out_confirmation_title).setMessage(R.string.preflight_sign_out_confirmation)
					.setNegativeButton(R.string.preflight_sign_out_decline, null)
					.setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Sign-out is started here and the pinned collections are cleared at
							// once. Closing the screen waits for the observer's onSuccess.
							AdobeUXAuthManager.getSharedAuthManager().logout();
							_pinManager.unpinAllCollections();
						}
					}).create();

			// The buttons are looked up when the dialog is shown, because AlertDialog only creates
			// them then. They get fixed view ids so they can be found by id.
			_logoutDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setId(R.id.preflight_signout_dialog_positive);

					Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					negativeButton.setId(R.id.preflight_signout_dialog_negative);
				}
			});

		}

		// Prevents a second show while the dialog is already on screen, for example after rapid
		// taps.
		if (!_logoutDialog.isShowing())
		{
			_logoutDialog.show();
		}
	}
}
