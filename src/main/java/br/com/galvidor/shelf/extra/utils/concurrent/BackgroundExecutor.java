/*
 * Forwards each task to a cached thread pool whose threads are named
 * "BackgroundExecutor-Thread-N". The pool has no thread limit and reuses idle threads.
 */
package br.com.galvidor.shelf.extra.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A simple, shared background executor
 */
@Singleton
public class BackgroundExecutor implements Executor {
	private Executor _instance = Executors
			.newCachedThreadPool(ThreadUtils
					.getNamedThreadFactory("BackgroundExecutor"));

	@Inject
	public BackgroundExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}
}
