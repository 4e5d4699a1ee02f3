/*
 * Builds and injects CollectionFragment instances for the Dagger 1 object graph. attach looks up
 * the bindings for ViewControllerFactory, CollectionViewUtils and SignalFactory by their fully
 * qualified key strings. getDependencies reports them as members-injection dependencies, and get
 * or injectMembers copies each binding's value straight into the fragment's fields.
 */
package br.com.galvidor.shelf.extra.collectionview;

import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
		implements
			MembersInjector<CollectionFragment>,
			Provider<CollectionFragment> {
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<SignalFactory> _signalFactory;

	public CollectionFragment$$InjectAdapter() {
		// Registers both the provide key and the members key for CollectionFragment; the false
		// flag marks the binding as not a singleton.
		super(
				"br.com.galvidor.shelf.extra.collectionview.CollectionFragment",
				"members/br.com.galvidor.shelf.extra.collectionview.CollectionFragment",
				false, CollectionFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each request names CollectionFragment as the requester and passes this class's loader
		// for resolving the key.
		_controllerFactory = (Binding<ViewControllerFactory>) linker
				.requestBinding(
						"br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory",
						CollectionFragment.class, getClass().getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>) linker
				.requestBinding(
						"br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils",
						CollectionFragment.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"br.com.galvidor.shelf.extra.signal.SignalFactory",
				CollectionFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// All three go to the members-injection set and none to the get set, since the fragment's
		// no-argument constructor needs none of them.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_signalFactory);
	}

	@Override
	public CollectionFragment get() {
		// Each call builds a new fragment with its no-argument constructor and then fills its
		// fields.
		CollectionFragment result = new CollectionFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(CollectionFragment object) {
		// attach must have run first, otherwise these binding fields are null and this throws
		// NullPointerException.
		object._controllerFactory = _controllerFactory.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._signalFactory = _signalFactory.get();
	}

}
