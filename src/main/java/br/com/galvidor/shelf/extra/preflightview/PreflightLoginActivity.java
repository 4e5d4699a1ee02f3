/*
 * Login screen shown before the drawer. onCreate makes the status bar translucent, wires a
 * learn-more button to an external URL and a sign-in button, and in preflight mode creates an
 * AdobeAuthSessionHelper that reports to _statusCallback. Every lifecycle method and
 * onActivityResult is forwarded to that helper when it exists. Sign-in goes straight to the drawer
 * when already authenticated, otherwise it launches the login flow; on login the callback clears
 * pins if the account changed, and on logout it clears accounts and the saved publication.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity {

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	PreflightModel _preflightModel;

	@Inject
	PinManager _pinManager;

	/**
	 * Fetched once when the activity object is constructed and reused by sign-in and the status
	 * callback.
	 */
	private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

	@Inject
	PreferencesService _preferenceService;

	public PreflightLoginActivity() {
		super();
		// Injection happens in the constructor, so the injected fields are set before onCreate or
		// any auth callback uses them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Keeps track of the login session. This is only created when MainApplication.isPreflight() is true.
	 */
	public AdobeAuthSessionHelper _authSessionHelper = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// Transparent status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_preflight_login);

		// Learn more button - open the learn more URL
		View learnMoreButton = findViewById(R.id.button_learn_more);
		learnMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
			}
		});

		// Sign-in button - this displays the SUSI modal
		View signInButton = findViewById(R.id.button_sign_in);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPreflightSignInPressed();
			}
		});

		if (MainApplication.isPreflight()) {
			// Field initializers run during construction, so _statusCallback is already set here
			// even though it is declared further down.
			_authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
			_authSessionHelper.onCreate(savedInstanceState);			
		} 
	}


	/** Respond to the sign-in button being pressed */
	public void onPreflightSignInPressed() {
		DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");

		// If the user is already logged in, go to the drawer activity
		if (_uxAuthManager.isAuthenticated()) {
			PreflightNavigator.goToDrawerActivity(this);
		} else {
			// The login result comes back through onActivityResult with request code 2002, which
			// is forwarded to the session helper.
			_uxAuthManager.login(new AdobeAuthSessionLauncher.Builder().withActivity(this).withRequestCode(2002).build());
		}
	}


	/**
	 * Respond to SUSI authentication results.
	 */
	public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
		@Override
		public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException e) {

			if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
				//we have logged in
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

				String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
				String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();

				// A missing saved ID counts as a different account, so pinned collections are
				// removed then as well as when the Adobe ID changes.
				if (savedAccountID == null || !savedAccountID.equals(currentAccountID)) {
					_pinManager.unpinAllCollections();
				}

				// Go to the drawer activity
				PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
			}
			else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {	
				//we have logged out
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");

				_preflightModel.clearAccounts();

				// Stop tracking the last opened shared collection
				_preferenceService.setString("PreflightPublication", null);			
			}
			else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
			}
			else if (status == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
				DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
			}
		}
	};



	@Override
	protected void onStart() {
		super.onStart();

		// The helper exists only in preflight mode, so every lifecycle forward is guarded against
		// null.
		if (_authSessionHelper != null) {
			_authSessionHelper.onStart();
		}
	}

	@Override
	protected void onPause() 			
	{
		super.onPause();

		if (_authSessionHelper != null) {
			_authSessionHelper.onPause();
		}
	}

	@Override
	protected void onResume() 			
	{
		super.onResume();

		if (_authSessionHelper != null) {
			_authSessionHelper.onResume();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		if (_authSessionHelper != null) {
			_authSessionHelper.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (_authSessionHelper != null) {
			_authSessionHelper.onDestroy();
		}
	}

	@Override						
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(_authSessionHelper != null)
		{
			// Forwarded before super so the helper can process the result of the login request.
			_authSessionHelper.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
