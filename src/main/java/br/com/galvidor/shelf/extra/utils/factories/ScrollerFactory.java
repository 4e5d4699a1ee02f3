/*
 * Injectable singleton that hands out a new OverScroller for the given Context on every call, so
 * no scroller state is shared between callers.
 */
package br.com.galvidor.shelf.extra.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {
    }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
