/*
 * Singleton factory, injected through its empty constructor, that builds a new
 * OverlayActionTaskScheduler from a given executor and task limit on each call.
 */
package br.com.galvidor.shelf.extra.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory {

    @Inject
    public BindingsFactory() {
    }

    /**
     * The scheduler's constructor throws IllegalArgumentException when maxSimultaneousTasks is
     * below 1.
     */
    OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
    }
}
