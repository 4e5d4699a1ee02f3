package br.com.galvidor.shelf.extra.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class for switching between Activities in the Preflight flow.
 */
public class PreflightNavigator {
    public enum NavigationDetails {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK,
        ADJACENT
    }

    /**
     * The intent is built from the application context, and FLAG_ACTIVITY_NO_ANIMATION is always
     * set; the other flags come only from the listed details, in any order, and duplicates have no
     * extra effect.
     */
    private static void launchActivity(Activity currentActivity, Class<?> activityDestinationClass, NavigationDetails... navigationDetails) {
        Context context = currentActivity.getApplicationContext();
        Intent activityIntent = new Intent(context, activityDestinationClass);

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        List<NavigationDetails> navigationDetailsList = Arrays.asList(navigationDetails);

        if (navigationDetailsList.contains(NavigationDetails.CLEAR_TOP)) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (navigationDetailsList.contains(NavigationDetails.NEW_TASK)) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (navigationDetailsList.contains(NavigationDetails.ADJACENT)) {

            // FLAG_ACTIVITY_LAUNCH_ADJACENT exists only from Android N; on older versions ADJACENT
            // is silently ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            }
        }

        // The new Activity is started before the current one finishes.
        currentActivity.startActivity(activityIntent);

        if (navigationDetailsList.contains(NavigationDetails.FINISH) || navigationDetailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // FINISH_AND_REMOVE_TASK wins when both finish options are given; below Lollipop it
            // falls back to a plain finish, which leaves the task in recents.
            if (navigationDetailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    /**
     * Goes to the Login Activity and clears/finishes the current Activity.
     * @param activity the current Activity
     */
    public static void goToLoginActivity(Activity activity) {
        launchActivity(activity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    /**
     * Goes to the Drawer Activity and clears/finishes the current Activity.
     * @param activity the current Activity
     */
    public static void goToDrawerActivity(Activity activity) {
        // The Collection Activity runs in its own task, so leaving it also removes that task
        // rather than just finishing the Activity.
        if (activity instanceof CollectionActivity) {

            // In multi-window mode the drawer opens in the adjacent window instead of replacing
            // the collection window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP,
                               NavigationDetails.FINISH_AND_REMOVE_TASK, NavigationDetails.ADJACENT);
            } else {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP,
                               NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        } else {
            launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    /**
     * Goes to the Profile Activity.
     * @param activity the current Activity
     */
    public static void goToProfileActivity(Activity activity) {
        launchActivity(activity, PreflightProfileActivity.class);
    }

    /**
     * Goes to the Collection Activity in a new task, adjacent to the current one when supported.
     * @param activity the current Activity
     * @param projectId the id of the publication that will be launched
     * @param orientation the orientation to use in the Collection
     */
    public static void goToCollectionActivity(Activity activity, String projectId, String orientation) {
        Intent collectionIntent = new Intent(activity, CollectionActivity.class);

        collectionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is required here because LAUNCH_ADJACENT only takes effect for an Activity
        // started in a new task; the current Activity is not finished.
        collectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            collectionIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        // These extra keys match the preference keys cleared when access is revoked.
        collectionIntent.putExtra("PreflightPublication", projectId);
        collectionIntent.putExtra("PreflightOrientation", orientation);

        activity.startActivity(collectionIntent);
    }
}
