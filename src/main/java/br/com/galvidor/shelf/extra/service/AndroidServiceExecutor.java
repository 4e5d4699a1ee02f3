/*
 * Runs tasks through an Android bound service. While a service reference is held, each command is
 * recorded in the running-task set and handed to the service's executor. Otherwise the command is
 * queued and a bind is started, unless one is already in progress. Both entry points are
 * synchronized on the executor, so the checks of the service reference and the connecting flag
 * happen under one lock.
 */
package br.com.galvidor.shelf.extra.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor {

    /**
     * Service side of the executor: onBind hands out its Binder, and execute forwards each task to
     * the wrapped Executor.
     */
    public static final class AndroidService extends Service {

        public class Binder extends android.os.Binder {
        }

        private Executor _executor;
        private Binder _binder;

        @Override
        public IBinder onBind(final Intent arg0) {
            return _binder;
            
        }

        public void execute(Runnable task) {
            _executor.execute(task);
        }
    }

    private Context _context;
    private ServiceConnection _serviceConnection;
    private AndroidService _service;
    private BlockingQueue<Runnable> _queue;
    private Set<Runnable> _runningTasks;
    private boolean _connecting;

    /**
     * @throws IllegalStateException é jogada caso não seja possível realizar o bind ao serviço.
     */
    @Override
    public synchronized void execute(final Runnable command) {
        if (_service != null) {
            _runningTasks.add(command);
            _service.execute(command);
        } else {
            _queue.add(command);
            if (!_connecting)
                connectToAndroidService();
        }
        
    }

    private synchronized void connectToAndroidService() {
        if (_service == null) {
            final Intent serviceIntent = new Intent(_context, AndroidService.class);
            final int bindingFlags = Context.BIND_AUTO_CREATE;
            final boolean succeeded = _context.bindService(serviceIntent, _serviceConnection,
                    bindingFlags);
            // The connecting flag is set only after bindService accepts the request. A refused
            // bind therefore leaves it false, and the next execute call tries to bind again.
            if (!succeeded)
                throw new IllegalStateException("Unable to bind to background service!");
            else
                _connecting = true;
        }
    }
}
