/*
 * Fills the static BitmapPool field of MuPdfLibrary from the Dagger graph. attach resolves the
 * binding by key and must run before inject, which copies the value into the static field shared
 * by all library instances.
 */
package br.com.galvidor.shelf.extra.pdf;

import br.com.galvidor.shelf.extra.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
	private Binding<BitmapPool> _bitmapPool;

	@Override
	public void attach(Linker linker) {
		_bitmapPool = (Binding<BitmapPool>) linker.requestBinding("br.com.galvidor.shelf.extra.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		MuPdfLibrary._bitmapPool = _bitmapPool.get();
	}

}
