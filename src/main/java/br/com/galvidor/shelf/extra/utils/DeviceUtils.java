package br.com.galvidor.shelf.extra.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.SupportedOrientations;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a single instance, so the orientation chosen in setOrientation and the cached
 * display-space fields persist across activities.
 */
@Singleton
public class DeviceUtils {


    /**
     * Profiles are ordered by a memory ceiling in MB; HIGH uses Integer.MAX_VALUE so any larger
     * figure still falls into a profile.
     */
    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    /**
     * Size values for images
     */
    public static float IMAGE_FULL_SIZE = 1.0f;

    public static float IMAGE_70_SIZE = 0.7f;

    public static float IMAGE_50_SIZE = 0.5f;

    private MemoryProfile _memoryProfile = null;

    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject
    Resources _resources;

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Once a launch intent supplies an initial orientation, it stays set on this shared instance
     * and overrides preferences and settings on later calls.
     */
    SupportedOrientations _initialOrientation = null;

    @Inject
    public DeviceUtils() {
    }

    public String getDeviceName() {
        // Lowercasing with Locale.US keeps the result stable on devices whose default locale
        // changes letter case rules.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        // Prefixes the manufacturer only when the model does not already start with it, so
        // "samsung sm-x" is not doubled.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    public String getDeviceReadableName() {
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();
        // An empty model falls back to the manufacturer alone, and an empty manufacturer is never
        // prefixed, so no leading space appears.
        if (model.isEmpty()) {
            model = manufacturer;
        } else if (!(manufacturer.isEmpty()) && !model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Null becomes an empty string; only the first character is uppercased and the rest is left as
     * is, so "pixel 7" becomes "Pixel 7".
     */
    private String getCapitalizedString(String model) {
        if (model == null) {
            model = "";
        } else if (!model.isEmpty()) {
            char first = model.charAt(0);
            if (!Character.isUpperCase(first)) {
                model = Character.toUpperCase(first) + model.substring(1);
            }
        }
        return model;
    }

    /**
     * Gets the logical display density of the device.
     */
    public float getDeviceDensity() {
        DisplayMetrics metrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Gets the scale factor for images based on the screen dpi, when image size optimization is
     * enabled in the settings. Otherwise the full size is used.
     *
     * @return float - scale factor for images
     */
    public float getImageSizePercent() {
        float result = IMAGE_FULL_SIZE;

        Boolean optimizeSizeSettings = _settingsService.getBoolean("EnableImageSizeOptimization");

        // Boolean.TRUE.equals treats a missing (null) setting as disabled instead of throwing on
        // unboxing.
        if(Boolean.TRUE.equals(optimizeSizeSettings)) {

            float dpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;


            // Example: 240 dpi keeps full size, 320 dpi gives 0.7, and 480 dpi gives 0.5.
            if(dpi <= 280) {
                result = IMAGE_FULL_SIZE;
            } else if (dpi <= 360) {
                result = IMAGE_70_SIZE;
            } else {
                result = IMAGE_50_SIZE;
            }
        }

        return result;
    }


    /**
     * Gives the determined orientation based on height and width
     */
    public Orientation getCurrentOrientation() {
        Dimension size = getUsableScreenDimensions();

        // A square screen counts as portrait, since only strictly greater width is landscape.
        return (size.width > size.height) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /*
     * If checkManifest is true and the manifest declares an orientation for the activity, nothing is changed.
     * Returns true if the activity is expected to rotate.
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations, boolean checkManifest) {
        boolean rotatedForOrientations = false;

        // A missing activity entry is only logged and the orientation is still requested.
        if (checkManifest) {
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return rotatedForOrientations;
                }
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        int requestedOrientation;
        Orientation currentOrientation = this.getCurrentOrientation();

        switch (supportedOrientations) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + supportedOrientations);
        }

        // The weak reference lets the activity be collected if it is destroyed before the posted
        // task runs, in which case nothing is set.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final int orientationToSet = requestedOrientation;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(orientationToSet);
                }
            }
        });

        DpsLog.d(DpsLogCategory.ACTIVITY, "Activity needs to rotate and recreate. currentOrientation:%s, requestedOrientation:%d", currentOrientation, requestedOrientation);

        // The activity rotates when the requested orientation differs from the current one
        rotatedForOrientations = ((currentOrientation == Orientation.PORTRAIT && requestedOrientation == ActivityInfo
                .SCREEN_ORIENTATION_USER_LANDSCAPE) || (currentOrientation == Orientation.LANDSCAPE && requestedOrientation == ActivityInfo
                .SCREEN_ORIENTATION_USER_PORTRAIT));

        return rotatedForOrientations;
    }

    public boolean setOrientationFromAppSettings(Activity activity) {
        String orientation;

        if (MainApplication.isTablet()) {
            orientation = _settingsService.getString("ScreenOrientation/Tablet");
        } else {
            orientation = _settingsService.getString("ScreenOrientation/Phone");
        }

        boolean setOrientation = false;
        // Any value other than landscape, including null, falls back to portrait.
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
            setOrientation = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
        } else {
            setOrientation = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
        }

        return setOrientation;
    }

    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {

        String orientationString = _preferencesService.getString("PreflightOrientation");
        boolean setOrientation = false;

        // The preflight preference is read only in preflight mode; an unrecognised value falls
        // back to the app settings.
        if (!MainApplication.isPreflight()) {
            setOrientation = setOrientationFromAppSettings(activity);

        } else if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationString)) {
            setOrientation = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
        } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationString)) {
            setOrientation = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
        } else {
            setOrientation = setOrientationFromAppSettings(activity);
        }

        return setOrientation;
    }

    /**
     * Set the orientation based on preferences but if there is something in the bundle, set that first
     *
     * @param activity
     * @return true if it rotated the screen
     */
    public boolean setOrientation(Activity activity) {
        Bundle bundle = activity.getIntent().getExtras();

        // An unrecognised value in the extra leaves any earlier _initialOrientation unchanged.
        if (bundle != null && bundle.containsKey("initialOrientation")) {

            String orientationString = (String) bundle.get("initialOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationString)) {
                _initialOrientation = SupportedOrientations.LANDSCAPE_ONLY;
            } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationString)) {
                _initialOrientation = SupportedOrientations.PORTRAIT_ONLY;
            }

        }

        final boolean result;
        if (_initialOrientation != null) {
            result = setRequestedOrientation(activity, _initialOrientation, false);
        } else {
            result = setOrientationFromPreflightOrientationThenAppSettings(activity);
        }
        return result;
    }

    /**
     * Gets the version of the app as defined in the the app's configuration
     */
    public String getMarketingVersion() {
        String version = "";
        try
        {
            version = MainApplication.getAppContext().getPackageManager()
                    .getPackageInfo(MainApplication.getAppContext().getPackageName(), 0)
                    .versionName;
        }
        catch(PackageManager.NameNotFoundException ex)
        {
            // An empty version string is returned if the package cannot be found.
            DpsLog.wtf(DpsLogCategory.SETTINGS, ex, "The app isn't installed?");
        }
        return version;
    }

    /**
     * Gets the package name of the app
     */
    public String getApplicationId()
    {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * Gets the label/name of this app as declared in the AndroidManifest
     */
    public String getApplicationLabel()
    {
        String label = "";
        try
        {
            PackageManager pm = MainApplication.getAppContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(this.getApplicationId(), PackageManager.GET_META_DATA);
            label = String.valueOf(pm.getApplicationLabel(ai));
        }
        catch(PackageManager.NameNotFoundException ex)
        {
            DpsLog.wtf(DpsLogCategory.SETTINGS, ex, "The app should always have a name");
        }
        return label;
    }

    /**
     * Gets a string describing the current client version for analytics purposes.
     * @return String including the app version and the GIT sha
     */
    public String getClientVersion() {
        String version = MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
        return version;
    }

    public Dimension getUsableScreenDimensions() {
        return getUsableScreenDimensions(null);
    }

    /**
     * Gets the size of the default display in pixels. If context is null,
     * the application context is used.
     * @return Dimension, size of the screen
     */
    public Dimension getUsableScreenDimensions(Context context) {

        Dimension actualResolution = null;

        WindowManager wm = null;

        if(context != null)
        {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        else
        {
            wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        // These metrics give the usable area, which can exclude system decorations such as a soft
        // navigation bar, not the full panel size.
        Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        actualResolution = new Dimension(width, height);


        return actualResolution;
    }

    /**
     * Gets the maximum amount of memory this application can use in MB, as the smaller of the
     * runtime's max memory and the large memory class, never below zero.
     *
     * @return the maximum memory available to use in MB
     */
    public int getMaxMemory() {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates, so 511.9 MB reports as 511.
        int maxMemory = (int) (rt.maxMemory() / 1024 / 1024);
        ActivityManager am = ((ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE));

        // The smaller of the two limits is used, and it is clamped so the result is never
        // negative.
        return Math.max(0, Math.min(am.getLargeMemoryClass(), maxMemory));
    }

    /**
     * Gets the amount of memory being used by the application right now in bytes.
     *
     * @return the amount of memory allocated for the app in bytes
     */
    public int getCurrentMemoryUsage() {
        // The casting to int overflows once allocated heap exceeds about 2 GB.
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long allocated = total - free;

        return (int)allocated;
    }

    /**
     * Whether the app is running as the device's primary user
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            // Serial number 0 marks the primary user; a missing UserManager is treated as primary.
            return (userManager == null || userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0);
        }

        return true;
    }

    public String getEnv(String key) {
        return System.getenv(key);
    }

    /**
     * Indicates whether the current device has a soft navigation bar (i.e. Back, Menu, Home present at the
     * bottom of the screen). Note that this does NOT take into account whether talkback is active!
     */
    public boolean hasSoftNavigationBar() {
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // Without a hardware home key, the navigation bar is on screen
        return !hasHomeKey;
    }

    /**
     * Indicates whether we should consider the soft navigation bar to be present, taking into account whether
     * talkback is enabled and whether we're in multi-window mode on Nougat. Should be used wherever possible in
     * preference to hasSoftNavigationBar.
     * @param activity
     */
    public boolean hasSoftNavigationBarInActivity(Activity activity) {
        boolean result = hasSoftNavigationBar() && !isTalkbackEnabled();
        // In multi-window mode on Nougat and later, the bar is treated as absent.
        if (result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = !activity.isInMultiWindowMode();
        }
        return result;
    }

    /**
     * Attempts to determine the correct soft navigation bar height for the current activity.
     * Note that this does NOT take orientation into account!
     */
    public int getSoftNavigationBarHeightInActivity(Activity activity) {
        if (!hasSoftNavigationBarInActivity(activity)) {
            return 0;
        }
        return getResourceDimension("navigation_bar_height");
    }

    /**
     * Attempts to determine the correct soft navigation bar width for the current activity.
     * Note that this does NOT take orientation into account!
     */
    public int getSoftNavigationBarWidthInActivity(Activity activity) {
        if (!hasSoftNavigationBarInActivity(activity)) {
            return 0;
        }
        return getResourceDimension("navigation_bar_width");
    }

    /**
     * Gets the height of the status bar for the current device
     */
    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    /**
     * Gets the pixel dimension for a given resource
     * @param resourceName The name of the android resource (i.e. "navigation_bar_height")
     */
    private int getResourceDimension(String resourceName) {
        Resources resources = MainApplication.getAppContext().getResources();
        int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        // Zero means the platform has no such resource, and the dimension is then reported as 0
        // px.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Gets the height of the actionbar based on the device theme
     */
    public int getActionBarHeight(Activity forActivity) {
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        // The TypedArray is recycled right after reading, so it must not be used after this
        // method; a missing attribute yields 0.
        TypedArray a = forActivity.getTheme().obtainStyledAttributes(textSizeAttr);
        int result = (int) a.getDimension(0, 0);
        a.recycle();
        return result;
    }

    /**
     * Returns true if the viewer is running on an Android version that supports immersive mode
     * (API level 19 or higher), and there is a soft navigation bar.
     */
    public boolean isImmersiveModeEnabled(Activity activity) {
        boolean immersiveModeEnabled = false;
        // Multi-window mode disables immersive mode on Nougat and later; below KitKat it is always
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!activity.isInMultiWindowMode()) {
                immersiveModeEnabled = hasSoftNavigationBar();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            immersiveModeEnabled = hasSoftNavigationBar();
        }

        return immersiveModeEnabled;
    }

    /**
     * Helper function for getting the AccessibilityManager to make
     * code a little more readable
     * @return AccessibilityManager instance
     */
    public AccessibilityManager getAccessibilityManager() {
        AccessibilityManager am = (AccessibilityManager) MainApplication.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        return am;
    }

    /**
     * Helper function to determine if a device is using talkback functionality
     */
    public boolean isTalkbackEnabled() {
        // Talkback is assumed only when accessibility and touch exploration are both on.
        return (getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled());
    }



}
