/*
 * Settings screen built from the preferences XML. onCreate inflates it, looks up each entry by its
 * string-resource key, wires click and change listeners, and removes entries that do not apply.
 * Privacy policy, analytics and push entries stay only when the settings service and preview mode
 * allow them, while the storage location, metered download, service endpoint and publication id
 * entries are always removed. Analytics and push checkboxes start from the tracker and push
 * service state and write user changes back to them. refreshUi, called from onActivityCreated,
 * writes the current storage location into that entry's summary and enabled state.
 */
package br.com.galvidor.shelf.extra.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.push.PushService;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.AlertUtils;
import br.com.galvidor.shelf.extra.utils.BackdoorUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.StorageLocation;
import br.com.galvidor.shelf.extra.utils.StorageUtils;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {
    @Inject
    PushService _pushService;
    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackdoorUtils _backdoorUtils;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    AlertUtils _alertUtils;

    /**
     * Preference references are filled in onCreate and stay null before it runs.
     */
    private PreferenceScreen _mainPreferenceScreen = null;

    private PreferenceGroup _generalPreferenceGroup = null;
    private Preference _analyticsEnabledPreference = null;
    private Preference _pushEnabledPreference = null;
    private Preference _meteredDownloadPreference = null;
    private Preference _storageLocationPreference = null;
    private Preference _privacyPolicyPreference = null;

    private PreferenceGroup _aboutPreferenceGroup = null;
    private Preference _versionPreference = null;
    private Preference _buildPreference = null;
    private Preference _acknowledgementPreference = null;
    private ListPreference _configServiceListPreference = null;
    private ListPreference _publicationIdListPreference = null;

    private AlertDialog _clearDataDialog = null;

    private Toast _clearDataToastReminder = null;

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    public SettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.preferences);
        _backdoorUtils.loadBackdoorFile();

        // Each lookup key comes from a string resource, and the casts assume the XML declares
        // matching types; a different type would throw ClassCastException here.
        _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));

        // General section
        _generalPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_category_general));
        _meteredDownloadPreference = findPreference(getResources().getString(R.string.pref_metered_download));
        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.pref_track_usage));
        _pushEnabledPreference = findPreference(getResources().getString(R.string.pref_push_notification));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
        _privacyPolicyPreference = findPreference(getResources().getString(R.string.pref_privacy_policy));

        _acknowledgementPreference = findPreference(getResources().getString(R.string.pref_acknowledgement));

        // About section
        _aboutPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_category_about));
        _versionPreference = findPreference(getResources().getString(R.string.pref_version));
        _buildPreference = findPreference(getResources().getString(R.string.pref_build));

        // Do not show privacy policy preference if no URL is available
        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        } else {
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The URL is read again at click time rather than captured in onCreate, so the
                    // browser opens whatever value the settings service holds at that moment.
                    Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // Record analytics event for viewing privacy policy
                    _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);

                    startActivity(intent);
                    // Returning true marks the click as handled so no default handling follows.
                    return true;
                }
            });
        }

        _acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // In preview mode the analytics setting is hidden
        if (_settingsService.isPreview()) {
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        } else {
            ((CheckBoxPreference) _analyticsEnabledPreference).setChecked(_analyticsTracker.isOptedIn());

            // The checkbox was just seeded from the tracker's opt-in state; this listener forwards
            // user toggles back to the tracker.
            _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // CheckBoxPreference reports Boolean values and anything else is ignored. The
                    // change is still accepted by returning true, so the checkbox persists its new
                    // state either way.
                    if (newValue instanceof Boolean) {
                        _analyticsTracker.setPrivacyStatus((Boolean) newValue);
                    }

                    return true;
                }
            });
        }

        // Push notifications are only offered outside preview mode and when push is enabled in the settings
        if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        } else {
            ((CheckBoxPreference) _pushEnabledPreference).setChecked(_pushService.isUserOptedIn());

            // Same pattern as analytics: the checkbox is seeded from the push service's opt-in
            // state, and toggles are forwarded through setUserPushOptIn.
            _pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        _pushService.setUserPushOptIn((Boolean) newValue);
                    }

                    return true;
                }
            });
        }

        // Removed with no condition, as are the metered download, endpoint and publication id
        // entries below.
        _generalPreferenceGroup.removePreference(_storageLocationPreference);

        // Hide the metered download preference
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        // Populate version and build information
        String version = _deviceUtils.getMarketingVersion();
        String build = _deviceUtils.getClientVersion();

        // Version and build come from DeviceUtils and are shown as summaries of otherwise static
        // entries.
        _versionPreference.setSummary(version);
        _buildPreference.setSummary(build);

        // These lookups resolve the list preferences only so that they can be taken out of the
        // group next.
        _configServiceListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
        _publicationIdListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_publication_id));

        // The user cannot choose the service endpoint or publication id
        _generalPreferenceGroup.removePreference(_configServiceListPreference);
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // If there are no preferences left in the group, remove it from the main screen
        if (_generalPreferenceGroup.getPreferenceCount() == 0) {
            // For example, in preview mode with no privacy policy URL, the privacy, analytics,
            // push, storage, metered, endpoint and publication id entries are all gone. The whole
            // group is then dropped only if the XML gave it nothing else.
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate has looked up the storage location preference, which refreshUi
        // writes to.
        refreshUi();
    }

    /**
     * The tag lookup keeps a second dialog from opening while one is shown.
     * executePendingTransactions commits the show at once, so a quick repeat tap already finds the
     * tag. Both paths return false, so the click is never reported as consumed.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // If the storage location preference is chosen, show the storage selector dialog
        if ((preference == _storageLocationPreference)
                && getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
            StorageSelectorFragment storageSelectorFragment = new StorageSelectorFragment();
            storageSelectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
            getFragmentManager().executePendingTransactions();
            return false;
        }

        return false;
    }

    /**
     * Does nothing unless the fragment is attached, since getResources needs an activity. The
     * selected volume id is resolved to a location; if none matches, the summary and enabled state
     * are left as they were.
     */
    private void refreshUi() {
        if (isAdded()) {
            StorageLocation currentStorageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

            if (currentStorageLocation != null) {
                // The summary shows one of three texts: internal storage, external storage with
                // its total size, or a removed notice when the external volume cannot be written.
                if (currentStorageLocation.isInternal()) {
                    _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
                } else {
                    if (currentStorageLocation.canWrite()) {
                        // The readable size comes back as a pair whose two parts fill the two
                        // slots of the format string.
                        _storageLocationPreference.setSummary(String.format(getResources().getString(R.string.storage_location_external),
                                        _fileUtils.getReadableFileSize(currentStorageLocation.getTotalBytes()).first,
                                        _fileUtils.getReadableFileSize(currentStorageLocation.getTotalBytes()).second)
                        );
                    } else {
                        _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
                    }
                }

                // Drop missing (null) entries from the list of external storage directories
                List<File> externalVolumesPaths = _storageUtils.getExternalStorageDirs(null);
                // removeAll deletes every null occurrence, not just the first, and needs the
                // returned list to be mutable.
                externalVolumesPaths.removeAll(Collections.singleton(null));

                // If the current location is internal storage and there are no removable/externals storage available,
                // disable the Storage Location setting because there are not other options
                _storageLocationPreference.setEnabled((externalVolumesPaths.size() > 0) || !currentStorageLocation.isInternal());
            }
        }
    }
}
