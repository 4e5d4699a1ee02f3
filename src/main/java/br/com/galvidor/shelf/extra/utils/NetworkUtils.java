package br.com.galvidor.shelf.extra.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils
{
    //  STATIC FIELDS AND METHODS   ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //  INJECTED FIELDS AND CONSTRUCTORS   /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Inject
    public NetworkUtils(SignalFactory signalFactory, Application app)
    {
        _context = app;
        // Monitoring follows the foreground activity. Resuming registers the activity as a monitor
        // and pausing removes it, so the receiver is live only while some activity is resumed.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) { stopMonitoringNetworkState(activity); }
            @Override
            public void onActivityResumed(Activity activity) { monitorNetworkState(activity); }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
        });
        // Built after the lifecycle callbacks are registered. This is harmless because the
        // callbacks run only on later lifecycle events, not while the constructor is still
        // running.
        _networkChangedSignal = signalFactory.createSignal();
    }// constr NetworkUtils

    //  MEMBER FIELDS !!!   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ConnectivityManager _connectivityManager;
    /**
     * Kept in step with _networkInfo by updateNetworkInfo. It is read as the cached answer only
     * while at least one monitor is registered.
     */
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;
    private final Set<Object> _networkMonitors = new HashSet<>();
    private Context _context;
    // The BroadcastReceiver that tracks network connectivity changes.
    private BroadcastReceiver _connectivityReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each broadcast is reduced to the current active network. Repeated broadcasts with an
            // unchanged network are filtered out by updateNetworkInfo.
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }// onReceive
    };// _connectivityReceiver

    //  PUBLIC METHODS   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds an object to the list of network monitoring objects.
     */
    public synchronized void monitorNetworkState(Object obj)
    {
        // The first monitor registers the receiver and refreshes the cached state right away, so
        // isOnline is accurate before any broadcast arrives.
        if (_networkMonitors.isEmpty())
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }

        // Adding an object that is already present has no effect. It does not register the
        // receiver a second time.
        if (_networkMonitors.add(obj))
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", obj);
        }
    }// monitorNetworkState

    /**
     * Removes an object from the list of network monitoring objects.
     */
    public synchronized void stopMonitoringNetworkState(Object obj)
    {
        // The receiver is unregistered only when the last remaining monitor leaves. Removing an
        // object that is not present leaves the registration untouched.
        if (_networkMonitors.size() == 1 && _networkMonitors.contains(obj))
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_networkMonitors.remove(obj))
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", obj);
        }
    }// stopMonitoringNetworkState

    /**
     * Reads the active network through the application context and runs it through the same change
     * detection that broadcasts use.
     */
    public void updateNetworkInfo()
    {
        updateNetworkInfo(((ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
    }

    /**
     * Helper method to check and update the network info fields. Redundant network change
     * notifications are ignored and only the first one is used to update our MemberFields. Caches
     * the connectivity status (connected/ not connected). Local cached value of connectivity status
     * is only used when there is one or more targeted network monitoring objects registered.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo)
    {
        boolean networkChanged = false;
        boolean reportNetworkChange = false;
        NetworkInfo oldNetworkInfo = _networkInfo;
        NetworkInfo newNetworkInfo = networkInfo;

        // Fetched lazily, only to check the metered state when logging a change.
        if (_connectivityManager == null)
        {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // A change counts as real when the two infos differ in identity, in nullness, or in the
        // fields compared by areNetworkInfosEqual. Connected state is not among those fields, so
        // it is checked separately below.
        if (!areNetworkInfosEqual(oldNetworkInfo, newNetworkInfo))
        {
            // NetworkInfo objects are NOT equal.
            networkChanged = true;
            reportNetworkChange = true;
            _networkInfo = newNetworkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
        }
        else
        {
            // NetworkInfo objects are equal.
            if (_networkInfo != null && _networkInfo.isConnected() != _isConnected)
            {
                networkChanged = true;
                reportNetworkChange = true;
                _isConnected = _networkInfo.isConnected();
            }
        }

        if (networkChanged)
        {
            if (_networkInfo == null)
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }
            else
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
                        MoreObjects.toStringHelper(_networkInfo)
                                .add("type", _networkInfo.getTypeName())
                                .add("subtype", _networkInfo.getSubtypeName())
                                .add("extra", _networkInfo.getExtraInfo())
                                .add("state", _networkInfo.getState())
                                .add("detailedState", (_networkInfo.getDetailedState()))
                                .add("isAvailable", _networkInfo.isAvailable())
                                .add("isFailover", _networkInfo.isFailover())
                                .add("isRoaming", _networkInfo.isRoaming())
                                .add("reason", _networkInfo.getReason())
                                .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                .toString());
            }
        }

        if (reportNetworkChange)
        {
            // The old info comes from before this update and the new one from after it. Listeners
            // get null on either side when there was no active network.
            PropertyChange<NetworkUtils> propertyChange = new PropertyChange<>(
                    this, null, oldNetworkInfo, _networkInfo, this);
            // Dispatched while this object's lock is held, so listeners that call back into the
            // synchronized methods re-enter on the same thread.
            _networkChangedSignal.dispatch(propertyChange);
        }
    }// updateNetworkInfo

    /**
     * Returns the network connectivity state in the form of boolean that is cached and updated
     * whenever network changed notifications are received.
     * This method is used to check for network connectivity. If there is atleast one targeted
     * monitoring object registered, it returns the cached connected/not-connected state, else
     * it fetches the network state from the device (highly discouraged).
     *
     * @return true, if device is connected to network. False otherwise.
     */
    public synchronized boolean isOnline()
    {
        // With no monitors the cache may be stale, so the device is asked directly on every call.
        if (!_networkMonitors.isEmpty())
        {
            // Use the cached state if someone is monitoring the network.
            return _isConnected;
        }

        ConnectivityManager connMgr = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }// isOnline

    /**
     * Gets signal for network changes.
     *
     * @return The network signal.
     */
    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }// getNetworkChangedSignal

    /**
     * Checks for equality of two NetworkInfo objects.
     *
     * @param o1 first NetworkInfo object
     * @param o2 second NetworkInfo object
     * @return true, if both are the same object, or both are non-null and have equal properties; otherwise false.
     */
    boolean areNetworkInfosEqual(NetworkInfo o1, NetworkInfo o2)
    {
        if (o1 == o2)
        {
            return true;
        }

        if (o1 == null || o2 == null)
        {
            return false;
        }

        // Connected state and metered state are not compared. Two infos that differ only in those
        // count as equal here.
        return Objects.equal(o1.getType(), o2.getType())
                && Objects.equal(o1.getSubtype(), o2.getSubtype())
                && Objects.equal(o1.getState(), o2.getState())
                && Objects.equal(o1.getDetailedState(), o2.getDetailedState())
                && Objects.equal(o1.isAvailable(), o2.isAvailable())
                && Objects.equal(o1.isFailover(), o2.isFailover())
                && Objects.equal(o1.isRoaming(), o2.isRoaming())
                && Objects.equal(o1.getExtraInfo(), o2.getExtraInfo())
                && Objects.equal(o1.getReason(), o2.getReason());
    }// areNetworkInfosEqual

    //  PRIVATE AND PROTECTED METHODS   ////////////////////////////////////////////////////////////////////////////////////////////////////////

}//@@ NetworkUtils
