/*
 * Runs tasks on at most five threads named "NetworkExecutor-Thread-N". Further tasks wait in an
 * unbounded first-in, first-out queue.
 */
package br.com.galvidor.shelf.extra.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkExecutor implements Executor {
	private ThreadPoolExecutor _instance = new ThreadPoolExecutor(5, 5, 1,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			ThreadUtils.getNamedThreadFactory("NetworkExecutor"));

	@Inject
	public NetworkExecutor() {
		// Lets even core threads end after one idle second, so an idle pool holds no threads.
		_instance.allowCoreThreadTimeOut(true);
	}

	@Override
	public void execute(Runnable command) {
		_instance.execute(command);
	}
}
