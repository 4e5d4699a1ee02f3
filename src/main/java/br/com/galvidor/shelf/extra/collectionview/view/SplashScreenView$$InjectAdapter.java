/*
 * Lets a Dagger object graph fill the four @Inject fields of SplashScreenView. attach resolves one
 * binding for each field type by its fully qualified class name. getDependencies reports those
 * bindings to the linker as members-injection dependencies, and injectMembers copies each
 * binding's value into the view. attach must run first, because the binding fields stay null until
 * it does.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unchecked")
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> 
    implements MembersInjector<SplashScreenView> {

    private Binding<ThreadUtils> _threadUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<DeviceUtils> _deviceUtils;

    /**
     * Only a members key is passed, with no provides key, so this binding fills the fields of an
     * existing SplashScreenView and never constructs one.
     */
    public SplashScreenView$$InjectAdapter() {
        super(null, "members/br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView", NOT_SINGLETON, SplashScreenView.class);
    }
    
    @Override 
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", SplashScreenView.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", SplashScreenView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", SplashScreenView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", SplashScreenView.class, getClass().getClassLoader());
    }
    
    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings go into the members-injection set and none into getBindings, as fits a
        // binding that only injects members.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_deviceUtils);
    }

    @Override
    public void injectMembers(SplashScreenView object) {
        // Assigns straight to the view's package-private fields, which this class can reach
        // because it is in the same package.
        object._threadUtils = _threadUtils.get();
        object._settingsService = _settingsService.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._deviceUtils = _deviceUtils.get();
    }

}
