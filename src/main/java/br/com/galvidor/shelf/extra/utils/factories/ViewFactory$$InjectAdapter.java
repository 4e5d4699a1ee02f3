/*
 * Dagger binding for ViewFactory that resolves nine dependencies through the Linker and writes
 * them into the factory's package-private fields. attach must run first, because it fills the
 * Binding fields that getDependencies reports and injectMembers reads. Calling get or
 * injectMembers before attach would dereference null bindings. get builds the factory with its
 * empty constructor and then field-injects it. Every dependency is listed for members injection
 * and none for provision, because ViewFactory takes nothing through its constructor.
 */
package br.com.galvidor.shelf.extra.utils.factories;

import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
		implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
	/**
	 * There is one Binding per injected field of ViewFactory, and each stays null until attach
	 * looks it up by the dependency's fully qualified class name.
	 */
	private Binding<EntitlementService> _entitlementService;
	private Binding<AuthenticationModel> _authModel;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<SettingsService> _settingsService;
	private Binding<PinManager> _pinManager;
	private Binding<CollectionEvents> _collectionEvents;
	private Binding<PurchasingService> _purchasingService;
	private Binding<DeviceUtils> _deviceUtils;

	public ViewFactory$$InjectAdapter() {
		super("br.com.galvidor.shelf.extra.utils.factories.ViewFactory", "members/br.com.galvidor.shelf.extra.utils.factories.ViewFactory", true, ViewFactory.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the dependency's class name. ViewFactory.class is passed as the requester,
		// and this adapter's class loader is used to load the dependency type.
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
		_authModel = (Binding<AuthenticationModel>) linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
		_pinManager = (Binding<PinManager>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
		_collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());
		_purchasingService = (Binding<PurchasingService>) linker.requestBinding("br.com.galvidor.shelf.extra.purchasing.PurchasingService", ViewFactory.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", ViewFactory.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// getBindings stays empty because construction needs nothing. Each dependency matters only
		// when members are injected.
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_authModel);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_purchasingService);
		injectMembersBindings.add(_deviceUtils);
	}

	@Override
	public ViewFactory get() {
		// The instance is returned only after all nine fields are set, so a factory obtained
		// through get never holds a null dependency from this path.
		ViewFactory result = new ViewFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ViewFactory object) {
		// The assignments are independent of one another, so their order does not matter. Each one
		// asks the attached binding for the current instance of that dependency.
		object._entitlementService = _entitlementService.get();
		object._authModel = _authModel.get();
		object._threadUtils = _threadUtils.get();
		object._executor = _executor.get();
		object._settingsService = _settingsService.get();
		object._pinManager = _pinManager.get();
		object._collectionEvents = _collectionEvents.get();
		object._purchasingService = _purchasingService.get();
		object._deviceUtils = _deviceUtils.get();
	}
}
