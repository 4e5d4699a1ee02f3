/*
 * Builds the Dagger object graph when the process starts and runs the app's startup work: a
 * background settings load, the viewer upgrade, launch analytics, Adobe SDK setup on preflight
 * builds, the font config and NewRelic. Services taken from the graph are kept in static fields so
 * that static accessors can reach them. Those accessors, the resource-backed build flags and
 * getPublication all depend on onCreate having run first, because _context, _settingsService and
 * _entityFactory are only assigned there. getPublication lazily loads the publication reference
 * from the database or creates and persists a new one, and setPublication replaces it.
 */
package br.com.galvidor.shelf.extra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.persistence.UpgradeHelper;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;
import br.com.galvidor.shelf.extra.utils.Version;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainApplication extends Application implements IAdobeAuthClientCredentials {

    /**
     * These three statics stay null until onCreate, or setCurrentActivity, assigns them.
     */
    private static MainApplication _application; // global application reference
    private static Context _context; // global Context reference
    private static Activity _currentActivity; // reference to currently visible Activity

    /**
     * Assigned in init, so getApplicationGraph returns null before that.
     */
    private ObjectGraph _graph;
    /**
     * Cached by getPublication or replaced by setPublication; both are static synchronized, so
     * access to it is serialized on the class monitor.
     */
    private static UnversionedReference<Publication> _publication;
    private static SettingsService _settingsService;
    private static EntityFactory _entityFactory;

    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    /**
     * Starts true for each process and changes only through setIsFirstActivityLaunch.
     */
    private static boolean _isFirstActivityLaunch = true;
    private static AtomicBoolean _hasRestrictedCollection = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");
        // The context must be set before anything else, because isPerformance and every other
        // resource flag read it through getAppContext.
        _context = getApplicationContext();
        _application = this;

        if (MainApplication.isPerformance()) {
            PerformanceLogger.init(_context);
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        // All startup work in init runs before super.onCreate.
        init();
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    protected void init() {

        // getModules is protected, so a subclass can swap the module list; injectStatics then
        // fills static injection points declared by those modules.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();

        // Copied into statics so that static methods such as getPublication and getClientSecret
        // work without the graph.
        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);

        // load the delivery endpoint setting in the background; the value itself is not needed here
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override public void run() {
                // Any IOException is swallowed so the failure never reaches the executor thread;
                // the setting is simply not loaded.
                try {
                    _settingsService.getDeliveryEndpoint();
                } catch (IOException e) {
                    // prevent the crash
                }
            }
        });

        // Runs synchronously during startup, before analytics and the SDK setup.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

        // report application launch to analytics right away
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        // preflight builds initialize the Adobe Creative SDK foundation
        if (isPreflight()) {

            // init against the stage IMS environment unless we're running against production
            if (!_settingsService.isProduction()) {
                // The shared context holder gets the application context, then the IMS service is
                // switched to the US stage environment, both before the foundation is initialized
                // below.
                final AdobeCommonApplicationContextHolder appContext =
                        AdobeCommonApplicationContextHolder
                                .getSharedApplicationContextHolder();
                appContext.setApplicationContext(getApplicationContext());
                final AdobeAuthIdentityManagementService service =
                        AdobeAuthIdentityManagementService.getSharedInstance();
                service.setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }

            // Runs on every preflight build, whether production or not.
            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }

        // initialize the default font configuration
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());

        // initialize NewRelic unless the Token is missing
        String newRelicToken = getNewRelicToken();
        if (newRelicToken != null) {
            DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");
            // Start and end stamps share the "NEW_RELIC" key and are recorded only when the
            // performance flag is on.
            if (isPerformance()) {
                PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
            }
            // The version reported is the viewerVersion resource; interaction tracing and logging
            // are turned off.
            NewRelic.withApplicationToken(newRelicToken)
                    .withApplicationVersion(MainApplication.getViewerVersion())
                    .withInteractionTracing(false)
                    .withLoggingEnabled(false)
                    .start(this);
            if (isPerformance()) {
                PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected List<Object> getModules() {
        // Only one module is supplied, built around this application instance.
        return Arrays.asList((Object) new ApplicationModule(this));
    }

    public static Context getAppContext() {return _context;}
    public static Activity getCurrentActivity() {return _currentActivity;}
    public static void setCurrentActivity(Activity currentActivity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    @SuppressWarnings("unchecked")
    public synchronized static UnversionedReference<Publication> getPublication() {
        if (_publication == null) {
            String publicationId = "urn:" + _settingsService.getProjectId();

            synchronized (UnversionedReference.DATABASE_LOCK) {
                try {
                    _publication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(publicationId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                }
            }

            if (_publication == null) {
                Publication newPublication = _entityFactory.createPublication(_settingsService.getProjectId(), _settingsService.getPublicationHref());
                newPublication.backgroundPersist();
                _publication = _entityFactory.getOrCreateUnversionedReference(newPublication.getEntityId(), newPublication);
            }
        }

        return _publication;
    }

    /**
     * Auto-update is enabled and a background persist is started before caching; a null argument
     * fails on the first call.
     */
    public synchronized static void setPublication(UnversionedReference<Publication> publication) {
        publication.setTryAutoUpdate(true);
        publication.backgroundPersist();
        _publication = publication;
    }

    public static MainApplication getApplication() {return _application;}

    public static String getResourceString(int resId) { return getAppContext().getResources().getString(resId);}
    /**
     * @return ObjectGraph generated from the application-level {@link ApplicationModule dependency provider}.
     */
    public ObjectGraph getApplicationGraph() { return _graph; }

    /**
     * Static, so the flag persists across activities for the life of the process.
     */
    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }
    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    @Override
    public String getClientID() {
        // Returns a fixed string whatever the environment.
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        // The value depends on the environment, so init must have set _settingsService before this
        // is called.
        return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_STAGE_CLIENT_SECRET";
    }

    /**
     * Use this method for fields which need to differentiate between device form-factor.
     * @return {@code true} if this is a tablet (or was compiled as a tablet) or {@code false} if not.
     */
    public static boolean isTablet() { return getAppContext().getResources().getBoolean(R.bool.isTablet); }

    /**
     * Each of these reads resources on every call through getAppContext, so calling one before
     * onCreate fails with a NullPointerException.
     */
    public static boolean isPreflight() { return getAppContext().getResources().getBoolean(R.bool.isPreflight); }
    public static boolean isPerformance() { return getAppContext().getResources().getBoolean(R.bool.isPerformance); }
    public static String getViewerVersion() { return getAppContext().getResources().getString(R.string.viewerVersion); }
    static String getNewRelicToken() {return getAppContext().getResources().getString(R.string.newRelicToken); }
    public static String getGitHash() {return getAppContext().getResources().getString(R.string.gitHash); }
}
