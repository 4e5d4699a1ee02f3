/*
 * Background thread that runs posted Runnables one at a time on its own Android Looper. run
 * installs a Handler on that Looper, sets the ready flag and notifies the shared signal object.
 * The creating thread can stop waiting only after that notification, so its first post finds the
 * handler in place.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal)
    {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady()
    {
        return _ready;
    }

    public synchronized void post(Runnable r)
    {
        // A post that arrives before run has created the handler is logged and dropped, not
        // queued.
        if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = r;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run()
    {
        this.setName("MuPdfWorkerThread");
        Looper.prepare();

        _handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Only message code 0 carries a Runnable; messages with other codes are ignored.
                switch (msg.what)
                {
                case 0:
                {
                    Runnable r = (Runnable)msg.obj;
                    r.run();
                    break;
                }
                }
            }
        };

        // Set before notifying, so a waiter that wakes sees isReady true; Looper.loop then blocks
        // this thread for its lifetime.
        _ready = true;
        synchronized (_readySignal)
        {
            _readySignal.notify();
        }
        Looper.loop();
    }
}
