/*
 * Builds BitmapPool instances for the dependency graph and fills their DeviceUtils and BitmapUtils
 * fields. attach looks up both bindings through the linker and must run before get or
 * injectMembers, which dereference them. getDependencies reports them as members-injection
 * dependencies, and get constructs the pool and then injects it.
 */
package br.com.galvidor.shelf.extra.image;

import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapPool$$InjectAdapter extends Binding < BitmapPool > implements MembersInjector < BitmapPool >, Provider<BitmapPool>{

	public BitmapPool$$InjectAdapter() {
		// Registers the provide key, the members key and the singleton flag, which matches
		// BitmapPool's @Singleton annotation.
		super("br.com.galvidor.shelf.extra.image.BitmapPool", "members/br.com.galvidor.shelf.extra.image.BitmapPool", true, BitmapPool.class);
	}
	private Binding <DeviceUtils> _deviceUtils;
	private Binding <BitmapUtils> _bitmapUtils;
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", BitmapPool.class, getClass().getClassLoader());
		_bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.BitmapUtils", BitmapPool.class, getClass().getClassLoader());
	}
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_bitmapUtils);
	}
	@Override
	public BitmapPool get() {
		BitmapPool result = new BitmapPool();
		injectMembers(result);
		return result;
	}
	@Override
	public void injectMembers(BitmapPool object) {
		// The BitmapPool constructor has already injected itself through the application graph, so
		// these assignments replace the instances it obtained there.
		object._deviceUtils = _deviceUtils.get();
		object._bitmapUtils = _bitmapUtils.get();
	}

}
