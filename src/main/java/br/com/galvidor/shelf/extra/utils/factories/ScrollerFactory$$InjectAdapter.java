/*
 * Dagger binding that supplies ScrollerFactory by calling its no-argument constructor. The true
 * flag registers it as a singleton under the class's provision key and its members key.
 */
package br.com.galvidor.shelf.extra.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
		implements Provider<ScrollerFactory> {
	public ScrollerFactory$$InjectAdapter() {
		super("br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory", "members/br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
	}

	@Override
	public ScrollerFactory get() {
		ScrollerFactory result = new ScrollerFactory();
		return result;
	}
}
