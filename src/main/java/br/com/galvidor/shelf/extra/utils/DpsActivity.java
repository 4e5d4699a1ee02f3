/*
 * Base activity that logs every lifecycle callback with its class name and identity hash, and
 * records the state of the latest callback for isActivityStopped and isActivityResumed. It makes
 * itself the application's current activity in onStart and clears that in onDestroy, but only if
 * it is still the current one. It also routes activity results. A request started through the
 * DpsCordovaInterfaceImpl overload of startActivityForResult remembers its interface and code, so
 * the matching result is forwarded back to it. Every result also goes to the injected
 * PurchasingService when one is present.
 */
package br.com.galvidor.shelf.extra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.webview.DpsCordovaInterfaceImpl;

import javax.inject.Inject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A class to extend common functionality to all DP Activities
 * - Debug logging for life cycle callbacks
 * - Tracking of the current activity and its life cycle state
 * 
 */
public abstract class DpsActivity extends AppCompatActivity
{
    /*
     * NESTED TYPES
     */
    private class ActivityForResultRequest
    {
        public DpsCordovaInterfaceImpl dpsCordovaInterface;
        /**
         * Compared with the incoming code in onActivityResult; only one pending request is held at
         * a time.
         */
        public int requestCode;
    }

    /**
     * Only the state of the most recent callback is kept; onRestart sets nothing, so the state
     * stays STOPPED until onStart sets STARTED.
     */
    enum ActivityState
    {
        UNINITIALIZED,
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    /*
     * PRIVATE MEMBERS
     */
    private ActivityForResultRequest _activityForResultRequest = null;
    /**
     * Set by DpsActivity$$InjectAdapter.injectMembers; it stays null until injection happens,
     * which is why onDestroy and onActivityResult check it.
     */
    @Inject //Must be package level for injection to work
            PurchasingService _purchasingService;

    private ActivityState _activityState = ActivityState.UNINITIALIZED;

    /*
     * OVERRIDDEN PUBLIC METHODS
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The hex identity hash tells apart two instances of the same class, for example an old
        // and a new instance after recreation, giving lines like "ReaderActivity@1f3a2b -
        // onCreate()".
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
        _activityState = ActivityState.CREATED;
    }

    @Override
    protected void onStart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
        _activityState = ActivityState.STARTED;
        // Set on start rather than on resume, so ExternalIntentHandler.handleIntent can use this
        // activity as its context as soon as it becomes visible.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        _activityState = ActivityState.RESUMED;
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());
        super.onPause();
        _activityState = ActivityState.PAUSED;
    }

    @Override
    protected void onStop()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
        _activityState = ActivityState.STOPPED;
    }
    
    @Override
    protected void onRestart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        // Runs before super.onDestroy. clearReferences only nulls the current activity when it is
        // this instance, so a newer activity that already became current in its own onStart keeps
        // its reference.
        clearReferences();
        super.onDestroy();
        if (_purchasingService != null)
        {
            // This runs on every destroy, including those where isChangingConfigurations() is
            // true.
            _purchasingService.cancelPurchases(); //Attempt to cancel a purchase if it is in-flight
        }
        
        _activityState = ActivityState.DESTROYED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

        // The request code must match before the stored Cordova interface sees the result. Results
        // for other codes skip it.
        if(_activityForResultRequest != null && _activityForResultRequest.requestCode == requestCode)
        {
            _activityForResultRequest.dpsCordovaInterface.onActivityResult(requestCode, resultCode, data);
        }

        if (_purchasingService != null)
        {
            // The purchasing service receives every result, including one already forwarded to the
            // Cordova interface above.
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onSaveInstanceState()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context is wrapped by Calligraphy before any view inflation, so its font
        // handling applies to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /*
     * PUBLIC METHODS
     */

    public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options)
    {
        // Replaces any earlier pending request. The record is stored before
        // super.startActivityForResult so it exists when the result comes back.
        this._activityForResultRequest = new ActivityForResultRequest();
        this._activityForResultRequest.requestCode = requestCode;

        this._activityForResultRequest.dpsCordovaInterface = dpsCordovaInterface;
        super.startActivityForResult(intent, requestCode, options);
    }

    /*
     * PRIVATE METHODS
     */

    private void clearReferences()
    {
        Activity currActivity = MainApplication.getCurrentActivity();

        // Comparing against this instance keeps a different activity that became current later
        // from being cleared.
        if (this.equals(currActivity))
        {
            MainApplication.setCurrentActivity(null);
        }
    }

    /*
     * PUBLIC ACCESSOR METHODS
     */

    public boolean isActivityStopped()
    {
        // Reflects only the latest callback; for example, after onPause both this and
        // isActivityResumed return false.
        return _activityState == ActivityState.STOPPED;
    }

    public boolean isActivityResumed()
    {
        return _activityState == ActivityState.RESUMED;
    }
}
