package br.com.galvidor.shelf.extra.utils;

import android.app.Activity;
import android.app.AlertDialog;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {

    }

    /**
     * @return An alert builder which can be used to create and show an alert dialog,
     * or null if there is no current activity
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder alertBuilder = null;

        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            // The builder takes the current activity, which was checked as non-null just above.
            // Callers must handle the null returned when there is none.
            alertBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return alertBuilder;
    }
}
