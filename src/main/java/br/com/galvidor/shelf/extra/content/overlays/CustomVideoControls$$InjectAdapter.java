/*
 * Dagger member-injection binding for CustomVideoControls: attach resolves the SignalFactory and
 * ViewFactory bindings through the linker, getDependencies reports them, and injectMembers copies
 * their values into the target's fields, so attach must run before the other two.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
		implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;
	private Binding<ViewFactory> _viewFactory;

	public CustomVideoControls$$InjectAdapter() {
		// The null provide key means this binding only fills fields and never builds an instance;
		// false marks it as not a singleton.
		super(null, "members/br.com.galvidor.shelf.extra.content.overlays.CustomVideoControls", false,
			CustomVideoControls.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker
			.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", CustomVideoControls.class,
				getClass().getClassLoader());

		_viewFactory = (Binding<ViewFactory>) linker
			.requestBinding("br.com.galvidor.shelf.extra.utils.factories.ViewFactory", CustomVideoControls.class,
				getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go into the members set and none into getBindings, because only fields are
		// injected.
		injectMembersBindings.add(_signalFactory);

		injectMembersBindings.add(_viewFactory);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(CustomVideoControls object) {
		// Direct assignment works because these fields are package-private and the adapter shares
		// their package.
		object._signalFactory = _signalFactory.get();

		object._viewFactory = _viewFactory.get();
	}
}
