/*
 * Instance wrappers over a view attachment check and ViewGroup.addView, provided through injection
 * as one singleton.
 */
package br.com.galvidor.shelf.extra.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewUtils {
	@Inject
	public ViewUtils() {
	}

	public boolean isAttachedToWindow(View view) {
		return ViewCompat.isAttachedToWindow(view);
	}

	public void addView(ViewGroup parent, View child) {
		parent.addView(child);
	}
}
