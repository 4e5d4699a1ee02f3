/*
 * Links CollectionActivity into a Dagger object graph. The linker calls attach first, which looks
 * up one binding per injected field and a members binding for DpsActivity. getDependencies then
 * reports every one of those bindings as a members-injection dependency. get builds an activity
 * with the no-argument constructor and hands it to injectMembers. injectMembers copies each
 * binding's current value into the matching package-private field and finally lets the DpsActivity
 * binding fill the superclass fields. All binding fields stay null until attach has run, so get
 * and injectMembers depend on that call order.
 */
package br.com.galvidor.shelf.extra.collectionview;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureListener;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.preflightview.PreflightModel;
import br.com.galvidor.shelf.extra.push.PushService;
import br.com.galvidor.shelf.extra.socialshare.SocialShareService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link CollectionActivity}
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity>
        implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
    private Binding<SocialShareService> _socialShareService;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<DpsGestureListener> _gestureListener;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreflightModel> _preflightModel;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PushService> _pushService;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    /**
     * Members-only binding for the superclass, so fields DpsActivity declares for injection are
     * filled after this class's own fields.
     */
    private Binding<DpsActivity> supertype;

    /**
     * The first key is the provision key, which is the bare class name. The second is the
     * members-injection key, which carries the "members/" prefix. false marks the binding as not a
     * singleton, so every get call builds a fresh activity. The class argument names who requires
     * this binding in linker messages.
     */
    public CollectionActivity$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.collectionview.CollectionActivity", "members/br.com.galvidor.shelf.extra.collectionview.CollectionActivity", false, CollectionActivity.class);
    }

    /**
     * The linker calls this once, before get or injectMembers. Each request names
     * CollectionActivity as the requirer and loads the key's class through this adapter's class
     * loader. The unchecked casts hold only while each key string names the same type as the field
     * it is stored in.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _socialShareService = (Binding<SocialShareService>) linker.requestBinding("br.com.galvidor.shelf.extra.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
        _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding("br.com.galvidor.shelf.extra.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("br.com.galvidor.shelf.extra.push.PushService", CollectionActivity.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
        // The superclass is requested by its "members/" key, since only its field injection is
        // wanted. The two extra flags relax the lookup: DpsActivity need not declare injected
        // members, and the binding may go unused without an error.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Constructor dependencies would go into getBindings, but that set is left untouched because
     * CollectionActivity is created with its no-argument constructor. Every field binding and the
     * supertype binding go into injectMembersBindings, which the linker uses to check that the
     * whole graph is present.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_socialShareService);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(supertype);
    }

    /**
     * get builds a new instance with each call and injects it at once. The caller receives a fully
     * populated activity; no shared copy is cached.
     */
    @Override
    public CollectionActivity get() {
        CollectionActivity result = new CollectionActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Fields are assigned in declaration order from whatever each binding returns at this moment.
     * The supertype binding then fills the inherited fields. All bindings must have been attached
     * first; otherwise the first .get() dereferences null.
     */
    @Override
    public void injectMembers(CollectionActivity object) {
        object._socialShareService = _socialShareService.get();
        object._controllerFactory = _controllerFactory.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._executor = _executor.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        object._viewFactory = _viewFactory.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._referralMetrics = _referralMetrics.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._authenticationModel = _authenticationModel.get();
        object._preflightModel = _preflightModel.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._networkUtils = _networkUtils.get();
        object._pushService = _pushService.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        supertype.injectMembers(object);
    }

}
