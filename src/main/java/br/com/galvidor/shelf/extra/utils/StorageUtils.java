/*
 * Tracks the storage volumes the app can store files on and which one is selected. The constructor
 * hooks the activity resume and pause signals. While an activity is resumed, a broadcast receiver
 * listens for media mount and removal events and rebuilds the location list on each event. The
 * selected volume id and its capacity live in the StoragePrefs preferences, with in-memory caches
 * in front of them. A change to the stored id, and every refresh of the list, fires the
 * storage-changed signal. Candidate directories come from the app's external files dir plus paths
 * read from the SECONDARY_STORAGE and EXTERNAL_STORAGE2 environment values.
 */
package br.com.galvidor.shelf.extra.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * StorageUtils deal with the storage volumes available in the device
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled by field injection after the constructor returns, so nothing reachable from the
     * constructor may use these three fields.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject FileUtils _fileUtils;
    @Inject StorageLocationFactory _storageLocationFactory;

    /**
     * Null until the first refresh. After that the same list object is cleared and refilled in
     * place, so lists already returned by getLocations change under their holders.
     */
    private List<StorageLocation> _locations = null;
    /**
     * Null means the value has not yet been read from preferences; the getter loads it lazily.
     */
    private String _selectedId = null;
    private Long _selectedCapacity = null;
    private SharedPreferences _sharedPreferences = null;

    /**
     * Android delivers these broadcasts on the main thread, and each one triggers a full rebuild
     * of the location list.
     */
    private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            refreshLocations();
        }
    };

    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(final SharedPreferencesFactory sharedPreferencesFactory,
            final BackgroundExecutor backgroundExecutor, final SignalFactory signalFactory,
            final ActivityLifecycleService activityLifecycleService) {
        // The handler fields are declared below the constructor, but instance initializers run
        // before this body, so the handlers added here are non-null.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", 0);
        // Routes the stored-id change to onSharedPreferenceChanged, which turns it into a
        // storage-changed dispatch.
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        _storageChangedSignal = signalFactory.createSignal();
    }

    // ////////////////////////////////////////////////////////////////////////
    // /////// HANDLERS ///////////////////////////////////////////////////////

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override public void onDispatch(Activity data) {
            monitorStorage(data);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override public void onDispatch(Activity data) {
            stopMonitoringStorage(data);
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the selected-id key counts; capacity writes go to the same preferences but fire no
        // signal.
        if (key.equals("selectedStorageId")) {
            _storageChangedSignal.dispatch(null);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // /////// SIGNALS ////////////////////////////////////////////////////////

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    // ////////////////////////////////////////////////////////////////////////
    // /////// PUBLIC METHODS /////////////////////////////////////////////////

    public void setSelectedLocationVolumeId(String value) {

        // A null cache counts as different from any value, so even setting null before anything is
        // loaded writes to preferences. apply writes asynchronously, but the cache is updated at
        // once, so the getter sees the new value immediately.
        if (_selectedId == null || !_selectedId.equals(value)) {

            _selectedId = value;

            // Update preferences

            SharedPreferences.Editor editor = _sharedPreferences.edit();

            // Null removes the key. For example, set(null) leaves the cache null, so the next get
            // reloads from preferences and gets "internal".
            if (value != null) editor.putString("selectedStorageId", value);
            else editor.remove("selectedStorageId");

            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId() {

        if (_selectedId == null)
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");

        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long newValue) {

        if (_selectedCapacity == null || !_selectedCapacity.equals(newValue)) {

            _selectedCapacity = newValue;

            // Update preferences

            SharedPreferences.Editor editor = _sharedPreferences.edit();

            if (newValue != null) editor.putLong("selectedStorageCapacity", newValue);
            else editor.remove("selectedStorageCapacity");

            editor.apply();
        }
    }

    public long getSelectedLocationCapacity() {

        if (_selectedCapacity == null)
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);

        return _selectedCapacity;
    }

    public synchronized List<StorageLocation> getLocations() {
        // refreshLocations never sets the field back to null, so this lazy build runs at most once
        // per instance.
        if (_locations == null) {
            refreshLocations();
        }

        return _locations;
    }

    public synchronized StorageLocation getLocation(String volumeId) {
        // Linear scan. Objects.equal is null-safe, so a null volumeId matches a location whose id
        // is null.
        for (StorageLocation location : getLocations()) {
            if (Objects.equal(location.getVolumeId(), volumeId)) {
                return location;
            }
        }

        return null;
    }

    public List<File> getExternalStorageDirs(String folderName) {

        // Null selects the app's regular "files" folder.
        if (folderName == null) {
            folderName = "files";
        }

        List<String> storageStrs = new ArrayList<String>();
        List<File> dirs = new ArrayList<File>();

        // Get secondary storages

        String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");

        if (!Strings.isNullOrEmpty(secondaryStoragesStr)) {
            // The value can hold several mount points joined by the path separator. For example,
            // "/mnt/a:/mnt/b" gives two entries; order and duplicates are kept.
            storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
        }

        // Get external storages

        String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");

        if (!Strings.isNullOrEmpty(externalStorage2Str)) {
            storageStrs.add(externalStorage2Str);
        }

        // Build dirs

        for (String storageStr : storageStrs) {

            // Yields <storage>/Android/data/<applicationId>/<folderName>, for example
            // /mnt/a/Android/data/<applicationId>/files.
            File dir = _fileUtils.buildPath(_fileUtils.createFile(storageStr), "Android", "data",
                    _deviceUtils.getApplicationId(), folderName);

            dir = _fileUtils.ensureDirExists(dir);

            // An unusable directory still adds a null entry, so the result has one slot per
            // candidate path in the same order, and callers must skip nulls.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
                dirs.add(dir);

            } else {
                dirs.add(null);
            }
        }

        return dirs;
    }

    /**
     * Collects candidate uil-images folders under the internal cache dir, the external cache dir,
     * each existing external-storage cache dir and the fixed /data/data/<applicationId>/cache
     * path. The uil-images children themselves are not checked for existence, and the same folder
     * can appear twice when two roots coincide.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
        List<File> dirs = new ArrayList<File>();
        File appCacheDir;

        appCacheDir = MainApplication.getAppContext().getCacheDir();

        if (appCacheDir != null) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        appCacheDir = MainApplication.getAppContext().getExternalCacheDir();

        if (appCacheDir != null) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        // Asks for Android/data/<applicationId>/cache on each secondary storage; the null slots
        // are filtered out in the loop below.
        List<File> externalCacheDirectories = getExternalStorageDirs("cache");

        for (File extCacheDir : externalCacheDirectories) {
            if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
                dirs.add(new File(extCacheDir, "uil-images"));
            }
        }

        appCacheDir = new File("/data/data/" + _deviceUtils.getApplicationId() + "/cache/");

        if (appCacheDir != null && appCacheDir.exists() && appCacheDir.isDirectory()) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        return dirs;
    }

    // ////////////////////////////////////////////////////////////////////////
    // /////// PRIVATE METHODS ////////////////////////////////////////////////

    private void monitorStorage(Context context) {
        // Media broadcasts carry a file: data URI, and a filter with no data scheme would not
        // match them; hence the addDataScheme call below.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addDataScheme("file");
        // Registered on the resumed activity itself, so each activity gets its own registration,
        // which the pause handler removes.
        context.registerReceiver(_storageReceiver, filter);
        // Catches changes that happened while no receiver was registered.
        refreshLocations();
    }

    private void stopMonitoringStorage(Context context) {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered on this
            // context, for example on a pause with no matching registration; that case is ignored.
            context.unregisterReceiver(_storageReceiver);

        } catch(IllegalArgumentException ignored) {
        }
    }

    /**
     * Synchronized on the same lock as getLocations and getLocation, which it calls reentrantly
     * below.
     */
    private synchronized void refreshLocations() {

        // Creating the list before getLocation runs below keeps getLocations from re-entering this
        // method.
        if (_locations == null) {
            _locations = new ArrayList<StorageLocation>();
        }

        // Clearing in place, instead of replacing the list, keeps the list object shared with
        // earlier callers.
        _locations.clear();

        // Internal storage location (On newer devices, also could be an external (removable) storage space)

        File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);

        if (internalStorageDir != null) {
            StorageLocation internalLocation = _storageLocationFactory.createStorageLocation(internalStorageDir);

            if (internalLocation != null) {
                _locations.add(internalLocation);
            }
        }

        // External storage locations

        List<File> externalStorageDirs = getExternalStorageDirs(null);

        for (File dir : externalStorageDirs) {
            if (dir != null) {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);

                if (location != null) {
                    _locations.add(location);
                }
            }
        }

        // If any selected (new or used) storage location is not available, add it as unavailable

        String id = getSelectedLocationVolumeId();
        // If the selected volume is missing, for example unmounted, a location built from its id
        // and saved capacity is appended, so the selection still appears in the list as one extra
        // entry.
        if (getLocation(id) == null) {
            _locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
        }

        // Fires on every refresh, whether or not the list actually changed.
        _storageChangedSignal.dispatch(null);
    }

}
