package br.com.galvidor.shelf.extra.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.web.WebViewUtils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Presents the authentication WebView. It is shown through the fragment manager of an
 * {@link android.app.Activity}.
 *
 * When the web based authentication returns to the app, this class clears the non-entitlements
 * and refreshes the project info in the background.
 */
public class WebViewAuthenticationFragment extends DialogFragment {
  @Inject EntitlementService _entitlementService;
  @Inject DeviceUtils _deviceUtils;
  @Inject AnalyticsTracker _analyticsTracker;
  @Inject WebViewUtils _webViewUtils;
  @Inject BackgroundExecutor _executor;
  @Inject HttpUtils _httpUtils;

  // Authentication WebView that lets the user authenticate using a host-provided interface.
  // The result is handed back to the app through a special URL scheme that's intercepted in
  // the shouldOverrideUrlLoading event.
  protected WebView _webViewAuth = null;

  // Dismisses the authentication dialog
  private TextView _closeButton = null;

  private LinearLayout _view = null;

  /**
   * Shows the web-based authentication dialog, unless this authentication dialog is
   * already visible.
   * @param activity to wrap the dialog in
   */
  public static void showAuthenticationDialog(Activity activity) {
    // A null activity or one whose fragment manager is unavailable makes this a no-op rather than
    // throwing.
    FragmentManager fm = null == activity ? null : activity.getFragmentManager();
    // The same tag is used for lookup and for show, so at most one instance is attached per
    // fragment manager; change both together.
    if (null == fm || fm.findFragmentByTag("WebViewAuthenticationFragment") != null) {
      return;
    }
    WebViewAuthenticationFragment dialog = new WebViewAuthenticationFragment();
    dialog.show(fm, "WebViewAuthenticationFragment");
    // Running the show transaction now makes the fragment findable by tag at once, so a second
    // call right after this one is turned away.
    fm.executePendingTransactions();
  }

  /**
   * Default public constructor.
   */
  public WebViewAuthenticationFragment() {
    super();
    // Injection happens in the constructor, so the injected fields are set before any lifecycle
    // callback that uses them.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    // Just set the style of the dialog
    setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Create the initial layout using defaults and fetch the view
    _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);

    // Apply the dialog styles and other stylistic decisions
    setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

    // Configure the authentication WebView
    // TODO: make things layout properly, first, then explore resize requirements
    _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
    // This runs before the client and URL are set, so the viewer configuration is in place before
    // the first page load.
    _webViewUtils.applyViewerConfig(_webViewAuth, true);
    _webViewAuth.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // First check and see if it's a URL we should respond to, otherwise just let the
        // web view navigate within itself
        if (url.contains("aemm://auth")) {
          // Matching is by substring, so any URL that contains the callback scheme ends the flow,
          // wherever it appears.
          finishAuthentication(url);
          // Returning false hands the callback URL back to the WebView; the view is hidden first,
          // and the dialog is dismissed in the same call.
          return false;
        }

        // Allow the WebView to continue with its own navigation
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // TODO: implement this, perhaps with an alert dialog on failure?
        super.onReceivedError(view, request, error);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl) {
        // TODO: implement this, perhaps with an alert dialog on failure?
        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse errorResponse) {
        // TODO: implement this, perhaps with an alert dialog on failure?
        super.onReceivedHttpError(view, request, errorResponse);
      }
    });

    // Handle the authentication URL construction
    _webViewAuth.loadUrl(buildAuthenticationUrl());

    // Connect the auth closing button
    _closeButton = (TextView) _view.findViewById(R.id.auth_close);
    _closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // State-loss dismissal avoids an exception if the click arrives after the activity has
        // saved its state.
        dismissAllowingStateLoss();
      }
    });

    return _view;
  }

  /**
   * On return from the web view flow, log the result, dismiss the auth fragment and refresh the
   * entitlement state in the background.
   */
  private void finishAuthentication(String returnUrl) {
    // Hiding the view keeps whatever the callback URL loads from showing while the dialog goes
    // away.
    _webViewAuth.setVisibility(View.INVISIBLE);

    // Parse the returned URL for an error
    Uri returnUri = Uri.parse(returnUrl);
    String errorCode = returnUri.getQueryParameter("errorCode");
    String requestId = returnUri.getQueryParameter("requestId");
    // A missing or empty errorCode counts as success; the error branch needs a non-empty value.
    if (!Strings.isNullOrEmpty(errorCode)) {
      String errorMessage = returnUri.getQueryParameter("errorMessage");
      // Cancellation is logged at info level and shows no alert, unlike every other error code.
      if ("user_cancelled".equals(errorCode)) {
        // The user cancelled the authentication, no special handling needed
        DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)",
            errorCode, errorMessage, requestId);
      } else {
        // Any other error is reported to the user
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.authenticationWebError)
            .setPositiveButton(R.string.alert_ok, null)
            .create()
            .show();

        // Only the literal "error" code is treated as a known failure; any other non-empty code is
        // logged as unknown, and both show the same alert.
        if ("error".equals(errorCode)) {
          DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)",
              errorCode, errorMessage, requestId);
        } else {
          DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)",
              errorCode, errorMessage, requestId);
        }
      }
    } else {
      DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
    }

    // Dismiss the dialog in every case
    dismissAllowingStateLoss();

    // Make sure this happens on the executor thread
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        // Drop the existing non-entitlements
        _entitlementService.clearNonEntitlements();

        // Refresh the project info
        try {
          // Non-entitlements are cleared before this refresh on the same thread, so the refresh
          // never runs against stale ones. An IOException here is only logged, and nothing is
          // retried.
          _entitlementService.refreshProjectInfo();
        } catch (IOException e) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
        }
      }
    });
  }

  /**
   * Builds the current authentication URL for the active device using the base authentication URL
   * provided by the entitlement service.
   *
   * @return URL for loading in the web-based authentication view
   */
  protected String buildAuthenticationUrl() {
    // The keys must match the variable names in the base URL template, and unused keys do no harm.
    Map<String, String> vars = new HashMap<String, String>();

    // Fill in the universal variables first
    vars.put("uuid", _analyticsTracker.getDeviceId());
    // For example, a template of "{+base}?uuid={uuid}" takes the device ID from the tracker here.
    vars.put("bundleVersion", _deviceUtils.getMarketingVersion());

    // Allow the entitlement service to provide the bundle ID
    vars.put("bundleId", _entitlementService.getBundleId());

    // Fill in the redirect URL template
    vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

    // Expand the URL template and return
    return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(), vars);
  }
}
