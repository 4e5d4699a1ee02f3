/*
 * Fills the two static injected fields of UriUtils in two phases: attach asks the linker for the
 * ExternalIntentHandler and SharedResourceUtils bindings by key, and inject later copies each
 * binding's get() result into the static fields. attach must run before inject, because the
 * binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A StaticInjection implementation which injects the static fields of
 * UriUtils.
 */
public final class UriUtils$$StaticInjection extends StaticInjection {
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<SharedResourceUtils> _sharedResourceUtils;

	@Override
	public void attach(Linker linker) {
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker
				.requestBinding(
						"br.com.galvidor.shelf.extra.utils.ExternalIntentHandler",
						UriUtils.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker
				.requestBinding(
						"br.com.galvidor.shelf.extra.utils.SharedResourceUtils",
						UriUtils.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		UriUtils._externalIntentHandler = _externalIntentHandler.get();
		UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
	}
}
