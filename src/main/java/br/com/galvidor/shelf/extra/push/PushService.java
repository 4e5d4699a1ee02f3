/*
 * Keeps the user's push opt-in state and drives device registration with GCM and with the push
 * server. setUserPushOptIn works out the wanted state and then either stops registration or starts
 * RegistrationIntentService. That service calls back into setGcmToken and registerAppWithRps, then
 * broadcasts its outcome to the local receiver here. _isInitialized marks a registration that is
 * running or done; it is cleared on failure or opt-out, so a later opt-in or a regained connection
 * can start again. Opt-in state and Play Services availability are read lazily and cached.
 */
package br.com.galvidor.shelf.extra.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PushService {

  @Inject
  SettingsService _settingsService;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  PreferencesService _preferencesService;

  @Inject
  NetworkUtils _networkUtils;

  @Inject
  HttpUtils _httpUtils;

  /**
   * Guards registerReceiver so the local receiver is registered at most once.
   */
  private boolean _isReceiverRegistered = false;

  /**
   * Set by compareAndSet before a registration starts, so concurrent callers start at most one
   * RegistrationIntentService.
   */
  private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
  /**
   * Null until isPlayServicesAvailable first runs; after that the cached result is returned and
   * never rechecked.
   */
  AtomicBoolean _isPlayServiceAvailable = null;
  /**
   * Null until it is loaded from preferences by isUserOptedIn or set by setUserPushOptIn.
   */
  private Boolean _isUserOptedIn = null;

  private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {

    @Override
    public void onDispatch(final PropertyChange<NetworkUtils> data) {
      NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
      NetworkInfo newValue = (NetworkInfo) data.getNewValue();

      // Only a change from offline to online retries: an old null and a new connected value do,
      // while connected to connected or online to offline do not.
      if ((oldValue == null || !oldValue.isConnected())
          && (newValue != null && newValue.isConnected())) {
        DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
        // Reapplies the stored preference; if it matches the current opted-in state and no
        // registration is running, setUserPushOptIn retries registration.
        setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
      }
    }
  };

  private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(context);
      // RegistrationIntentService writes this flag just before broadcasting, so it reflects the
      // attempt that sent this broadcast.
      final boolean sentToken =
          sharedPreferences.getBoolean("pushTokenSentToServer", false);

      if (sentToken) {
        DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! "
            + "You can now use gcm...");
        // Once registered, later connectivity changes no longer need to trigger retries.
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
      } else {
        // Clearing the flag lets the next reconnect or opt-in start a new attempt.
        _isInitialized.set(false);
        DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the "
            + "InstanceID token, sending the fetched token to the server or subscribing to "
            + "the PubSub topic.");
      }
    }
  };

  @Inject
  public PushService() {
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // In preview mode or with push disabled, neither the receiver nor the network handler is set
    // up, so no outcome is heard and no reconnect retry happens.
    if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
      registerReceiver();
      _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }
  }

  private void registerAppWithGcm() {
    if (_isInitialized.compareAndSet(false, true)) {
      if (isPlayServicesAvailable()) {
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        MainApplication.getAppContext().startService(intent);
      } else {
        // The flag is reset here, but the availability result is cached, so later attempts in this
        // process also stop at this branch.
        _isInitialized.set(false);
      }
    }
  }

  private void registerReceiver() {
    if (!_isReceiverRegistered) {
      LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(
          _registrationBroadcastReceiver, new IntentFilter("PushRegistrationComplete"));
      _isReceiverRegistered = true;
    }
  }

  public boolean isPlayServicesAvailable() {
    if (_isPlayServiceAvailable == null) {
      GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
      int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
      if (resultCode != ConnectionResult.SUCCESS) {
        // A dialog appears only for user-resolvable errors and only while an activity is current;
        // either way the result is cached as unavailable.
        if (apiAvailability.isUserResolvableError(resultCode)) {
          Activity currentActivity = MainApplication.getCurrentActivity();
          if (currentActivity != null) {
            apiAvailability.getErrorDialog(currentActivity, resultCode, 9000)
                .show();
          }
        } else {
          DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
        }
        _isPlayServiceAvailable = new AtomicBoolean(false);
      } else {
        _isPlayServiceAvailable = new AtomicBoolean(true);
      }
    }
    return _isPlayServiceAvailable.get();
  }

  public synchronized boolean isUserOptedIn() {
    if(_isUserOptedIn == null) {
      setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
    }

    return _isUserOptedIn;
  }

  public synchronized void setUserPushOptIn(final Boolean userOptIn) {

    // A null argument falls back to true only when not in preview and push is enabled; otherwise
    // it means false.
    boolean newValue = false;
    if (userOptIn == null) {
      if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
        newValue = true;
      }
    } else {
      newValue = userOptIn;
    }

    // With an unchanged value, only a user who is still opted in and has no running registration
    // gets a retry. Stored true, requested true and _isInitialized false calls registerAppWithGcm;
    // stored false with requested false does nothing.
    if (_isUserOptedIn != null && _isUserOptedIn == newValue) {
      if (_isUserOptedIn && !_isInitialized.get()) {
        registerAppWithGcm();
      }
    } else {
      // A changed value, or the first one, is stored and acted on: false stops registration and
      // true starts it.
      _isUserOptedIn = newValue;
      if (!newValue) {
        userOptedOut();
      } else {
        registerAppWithGcm();
      }
    }
  }

  public void setGcmToken(String token) {
    // The token is passed straight to the analytics tracker; userOptedOut passes null here.
    _analyticsTracker.setPushIdentifier(token);
  }

  /**
   * Stops any pending registration service, clears the analytics push identifier and clears
   * _isInitialized so a later opt-in registers again.
   */
  private void userOptedOut() {
    Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
    MainApplication.getAppContext().stopService(intent);

    setGcmToken(null);

    _isInitialized.set(false);
  }

  /**
   * Posts the device details as a form to the current publication's push endpoint. It returns true
   * only for a successful response; a missing endpoint, a non-2xx status or any exception is
   * logged and returns false.
   */
  public synchronized boolean registerAppWithRps(final String token, final String senderId) {

    boolean status = true;
    final String rpsEndpoint = MainApplication.getPublication().getCurrent().getPushEndpointHref();

    if (rpsEndpoint == null || rpsEndpoint.isEmpty()) {
      DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
      status = false;
    } else {
      ResponseBody responseBody = null;
      try {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("deviceToken", token);
        formBuilder.add("deviceSegment", _settingsService.getSegmentName());
        formBuilder.add("deviceDimension", getScreenDimension());
        // A new random UUID is sent on every call, so repeated registrations report different
        // values.
        formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
        formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
        formBuilder.add("osVersion", Build.VERSION.RELEASE);
        formBuilder.add("androidProjectNumber", senderId);
        formBuilder.add("androidModelNumber", Build.MODEL);
        String aid = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
        if(aid != null) {
          formBuilder.add("androidId", aid);
        }

        Request request = _httpUtils.createRequestBuilder().url(rpsEndpoint).post(formBuilder.build()).build();
        String projectId = _settingsService.getProjectId();
        request = request.newBuilder()
            .addHeader("x-tenant-id", projectId)
            .addHeader("x-notification-client-id", "pb")
            .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        responseBody = response.body();

        if (!response.isSuccessful()) {
          DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + responseBody.string());
          status = false;
        }
      } catch (Exception e) {
        DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
        status = false;
      } finally {
        // The body is closed on every path that obtained one, including the error path that
        // already read it.
        if (responseBody != null) {
          try {
            responseBody.close();
          } catch (IOException ignore) {
          }
        }
      }
    }
    return status;
  }

  /**
   * Reports the display size with the longer side first, whatever the orientation: a 1080 by 1920
   * portrait screen and a 1920 by 1080 landscape one both give 1920x1080.
   */
  private String getScreenDimension() {
    Point point = new Point();
    WindowManager windowManager = (WindowManager) MainApplication.getAppContext()
        .getSystemService(Context.WINDOW_SERVICE);
    // Uses the application context, so no activity has to be in the foreground.
    Display display = windowManager.getDefaultDisplay();
    display.getSize(point);

    String result;

    if (point.x > point.y) {
      result = Integer.toString(point.x) + "x" + Integer.toString(point.y);
    } else {
      result = Integer.toString(point.y) + "x" + Integer.toString(point.x);
    }

    return result;
  }

}
