/*
 * Static injection for SharedResource. attach looks up the SignalFactory and PersistenceManager
 * bindings, and inject copies their values into SharedResource's static fields. attach must
 * precede inject. inject must precede the creation of any SharedResource, because every instance
 * calls _signalFactory.createSignal() during construction and getDao dereferences
 * _persistenceManager.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A per-type helper class for dependency injection.
 *
 */
public final class SharedResource$$StaticInjection extends StaticInjection {

	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SignalFactory> _signalFactory;

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory",
				SharedResource.class, getClass().getClassLoader());
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager",
				SharedResource.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		SharedResource._signalFactory	  = _signalFactory.get();
		SharedResource._persistenceManager = _persistenceManager.get();
	}
}
