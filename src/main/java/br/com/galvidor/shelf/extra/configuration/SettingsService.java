/*
 * Holds the app's local settings map, read once at construction, and derives typed values,
 * endpoints and flags from it. Endpoints come from ConfigurationService, using the
 * "Endpoints/ConfigurationService" setting as the lookup URL. The constructor subscribes a
 * network-change handler and starts a background endpoint refresh. Each refresh runs only while
 * online, and a successful fetch unsubscribes the handler, so later network changes stop
 * triggering fetches. The preview and push flags are computed on first use and cached for the
 * service's lifetime.
 */
package br.com.galvidor.shelf.extra.configuration;

import android.content.Context;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.model.enums.Marketplace;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.BackdoorUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService {
    private final LocalSettingsReader _localSettingsReader;

    private ConfigurationService _configurationService;
    private NetworkUtils _networkUtils;
    private BackgroundExecutor _backgroundExecutor;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;

    /**
     * Keys are slash-separated paths such as "Endpoints/ConfigurationService"; getString casts
     * values to String.
     */
    private Map<String, Object> _settings;
    /**
     * Null means not yet computed; isPreview and isPushEnabled fill these on first call.
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;

    /**
     * An IOException returns early with the handler still subscribed, so the next network change
     * retries. When offline nothing is fetched and the handler also stays.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            if (_networkUtils.isOnline()) {
                try {
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                } catch (IOException e) {
                    return;
                }

                // Reached only after a successful fetch, which ends further network-driven
                // refreshes.
                _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
            }
        }
    };

    /**
     * The change data is ignored; every dispatch just queues another refresh attempt on the
     * background executor.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            // update endpoints
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    @Inject
    public SettingsService(LocalSettingsReader config,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils,
                           BackdoorUtils backdoorUtils,
                           ConfigurationService configurationService,
                           HttpUtils httpUtils,
                           PreferencesService preferencesService) {
        _localSettingsReader = config;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        _settings = _localSettingsReader.getSettings();

        // listen for changes in the network connection... when things change, we'll try to refresh endpoints.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        // The handler is added before this first attempt, so if the device is offline now, the
        // next network change retries.
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // Computes and caches the preview flag at construction, so HttpUtils and later isPreview
        // calls agree.
        _httpUtils.setIsPreview(isPreview());
    }

    public String getString(String path) {
        // A missing key gives null; a non-String value fails the cast with ClassCastException.
        return (String)_settings.get(path);
    }

    public Integer getInteger(final String path) {
        final String stringValue = getString(path);

        // null is returned if the value doesn't exist or can't be parsed as an integer
        return stringValue != null ? Ints.tryParse(stringValue) : null;
    }

    public Long getLong(final String path) {
        final String stringValue = getString(path);

        return stringValue != null ? Longs.tryParse(stringValue) : null;
    }

    /**
     * Only "true" or "false", in any letter case, map to a value; anything else, e.g. "yes" or
     * "1", gives null.
     */
    public Boolean getBoolean(String path) {
        String value = getString(path);
        Boolean out = null;
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                out = true;
            } else if (value.equalsIgnoreCase("false")) {
                out = false;
            }
        }
        return out;
    }

    public String getProjectId() {
        // In preflight mode the project id comes from stored preferences rather than the settings
        // map.
        return MainApplication.isPreflight() ? _preferencesService.getString("PreflightPublication") : getString("ProjectId");
    }

    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    public String getDeliveryEndpoint() throws IOException {
        // Preview builds read the "preview_edge" entry and others read "edge"; each call goes
        // through getEndpoints.
        return isPreview() ? _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge") : _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
    }

    public String getCachedDeliveryEndpoint() {
        // Reads the cached endpoint map only, for callers that must not fetch.
        return isPreview() ? _configurationService.getCachedEndpoints().get("preview_edge") : _configurationService.getCachedEndpoints().get("edge");
    }

    public String getEntitlementEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    public boolean isProduction() {
        // Needs the configuration URL setting to be present. Any URL containing "stage" or
        // "jupiter", in any case, counts as non-production; for example, ".../Stage/..." is
        // lowercased and matches.
        String configUrl = getConfigurationServiceUrl().toLowerCase();

        return !(configUrl.contains("stage") || configUrl.contains("jupiter"));
    }

    public String getPublicationHref() {
        // With project "abc" on a phone this yields
        // "/publication/abc?deviceSegment=phone_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    public String createDeliveryUrl(String relativePath) throws IOException {
        if ((relativePath == null) || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String out = getDeliveryEndpoint();

        if (out == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        } else {
            // Plain concatenation with no separator added, so the caller's path supplies any
            // leading slash, e.g. endpoint E plus "/img.png".
            return out + relativePath;
        }
    }

    /**
     * Builds a delivery URL from the cached endpoints only, so it does no network access and can
     * be used on the UI thread.
     *
     * @param relativePath resource path
     * @return a full URL or null if the cached delivery endpoints have not been set
     */
    public String createDeliveryUrlOnUiThread(String relativePath) {
        if ((relativePath == null) || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String out = getCachedDeliveryEndpoint();

        if (out == null) {
            return null;
        } else {
            return out + relativePath;
        }
    }

    /**
     * A path with any colon is treated as already absolute and returned unchanged. A leading slash
     * resolves against the delivery endpoint. Anything else resolves against the directory of
     * currentPath. relativePath must be non-null.
     */
    public String createDeliveryUrl(String currentPath, String relativePath) throws IOException {
        String src;

        if (!relativePath.contains(":")) {
            if (relativePath.startsWith("/")) {
                src = createDeliveryUrl(relativePath);
            } else {
                // For currentPath "a/b/page.html" and "img.png" the result is "a/b/img.png". If
                // currentPath has no slash, lastIndexOf gives -1, the root is empty, and
                // relativePath is returned alone.
                String root = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);

                src = root + relativePath;
            }
        } else {
            src = relativePath;
        }

        return src;
    }

    public Marketplace getMarketplace() {
        Marketplace out;

        try {
            // Only the exact, case-sensitive "GooglePlay" selects GOOGLE. A missing setting throws
            // on equals, and the catch below turns that into NONE.
            if (getString("Marketplace").equals("GooglePlay")) {
                out = Marketplace.GOOGLE;
            } else {
                out = Marketplace.NONE;
            }
        } catch (Throwable e) {
            out = Marketplace.NONE;
        }

        return out;
    }

    public boolean isPreview() {
        // Preflight mode forces preview on. Otherwise a missing or unparseable
        // "ShowUnpublishedContent" falls back to false.
        if (_isPreview == null) {
            if (MainApplication.isPreflight()) {
                _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");

                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }

        return _isPreview;
    }

    public boolean isPushEnabled() {
        if (_isPushEnabled == null) {
            Context appContext = MainApplication.getAppContext();
            Boolean devSettingPushEnabled = getBoolean("PushEnabled");
            String gcmSenderId = appContext.getString(R.string.gcm_defaultSenderId);
            String googleAppId = appContext.getString(R.string.google_app_id);

            // Push is on only when "PushEnabled" parses as true and both Google resource strings
            // are non-empty and differ from their placeholder text. The result is cached, so later
            // resource or setting changes are not seen.
            _isPushEnabled =
                    devSettingPushEnabled != null && devSettingPushEnabled &&
                            !Strings.isNullOrEmpty(gcmSenderId) &&
                            !gcmSenderId.equals("PUT_GCM_SENDER_ID_HERE") &&
                            !Strings.isNullOrEmpty(googleAppId) &&
                            !googleAppId.equals("PUT_GOOGLE_APP_ID_HERE");
        }
        return _isPushEnabled;
    }

    public String getSegmentName() {
        // Selects the device segment used in getPublicationHref.
        return MainApplication.isTablet() ? "tablet_android" : "phone_android";
    }
}
