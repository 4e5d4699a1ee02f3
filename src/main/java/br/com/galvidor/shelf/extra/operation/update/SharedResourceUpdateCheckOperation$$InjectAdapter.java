/*
 * Dagger binding that fills the injected fields of a SharedResourceUpdateCheckOperation. attach
 * must run first to resolve the three field bindings and the Operation members binding from the
 * linker. getDependencies reports them for graph validation. injectMembers then copies their
 * values into the object and passes it to the Operation binding so the inherited fields are
 * injected too.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation>
		implements MembersInjector<SharedResourceUpdateCheckOperation> {
	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
	private Binding<Operation> supertype;

	public SharedResourceUpdateCheckOperation$$InjectAdapter() {
		// The provide key is null and only the members key is given, so this binding injects the
		// fields of an existing instance rather than constructing one; the false marks it as not a
		// singleton.
		super(null, "members/br.com.galvidor.shelf.extra.operation.update.SharedResourceUpdateCheckOperation", false, SharedResourceUpdateCheckOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		_versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		// Requested by its members key, so only Operation's field injection is reused, not its
		// construction.
		supertype = (Binding<Operation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_versionedMimeTypes);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourceUpdateCheckOperation object) {
		// Each get() reads from the bindings resolved in attach, so attach must have run before
		// this method is called.
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._versionedMimeTypes = _versionedMimeTypes.get();
		supertype.injectMembers(object);
	}

}
