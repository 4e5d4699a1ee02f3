/*
 * Lets Dagger's linker create and fill LoggingService. attach resolves a binding for each of the
 * five injected field types, and getDependencies reports them as members-injection dependencies.
 * get builds an instance with the no-argument constructor, then injectMembers copies each
 * binding's value into the matching field. attach must run before get or injectMembers, because
 * the binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.logging;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides LoggingService instances and injects their member fields.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter() {
        // The provide key is the class name and the members key adds the members/ prefix; true
        // marks the binding as singleton, in line with @Singleton on the class, and the class
        // itself is passed as the requirer.
        super("br.com.galvidor.shelf.extra.logging.LoggingService", "members/br.com.galvidor.shelf.extra.logging.LoggingService", true, LoggingService.class);
    }

    /**
     * Requests the bindings of the injected dependencies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
    }

    /**
     * The method that establishes dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the members set and none into the get set, since the constructor takes
        // no arguments and every dependency reaches the object through its fields.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_backgroundExecutor);
    }

    /**
     * Supplies a fresh instance.
     */
    @Override
    public LoggingService get() {
        // This method builds a new object on each call and fills it before returning it.
        LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields that need it.
     */
    @Override
    public void injectMembers(LoggingService object) {
        // Writes the package-private fields directly, which works because the adapter shares
        // LoggingService's package; each value is taken from its binding's get at the moment of
        // injection.
        object._settingsService = _settingsService.get();
        object._deviceUtils = _deviceUtils.get();
        object._httpUtils = _httpUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
