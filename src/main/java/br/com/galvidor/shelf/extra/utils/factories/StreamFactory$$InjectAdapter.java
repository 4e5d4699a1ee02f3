/*
 * Dagger binding that supplies StreamFactory through its empty constructor. It registers the
 * class's provision and members keys as a singleton, and it has no dependencies.
 */
package br.com.galvidor.shelf.extra.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
		implements Provider<StreamFactory> {
	public StreamFactory$$InjectAdapter() {
		super("br.com.galvidor.shelf.extra.utils.factories.StreamFactory", "members/br.com.galvidor.shelf.extra.utils.factories.StreamFactory", true, StreamFactory.class);
	}

	@Override
	public StreamFactory get() {
		StreamFactory result = new StreamFactory();
		return result;
	}
}
