// Stand-in replacement of the support library's android.support.v4.content.LocalBroadcastManager, written from its callers.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers intents to the receivers registered in this process, on the main thread.
 */
public final class LocalBroadcastManager {
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context _appContext;
    private final Handler _handler;
    private final List<Pair<BroadcastReceiver, IntentFilter>> _receivers = new ArrayList<>();

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        _appContext = context;
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Unlike the support class, this stub has no unregisterReceiver, so each receiver added here
     * keeps matching later broadcasts for the life of the process.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (_receivers) {
            _receivers.add(new Pair<>(receiver, filter));
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches it.
     *
     * @return true if at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(_appContext.getContentResolver());
        synchronized (_receivers) {
            for (Pair<BroadcastReceiver, IntentFilter> entry : _receivers) {
                if (entry.second.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(entry.first);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    receiver.onReceive(_appContext, intent);
                }
            }
        });
        return true;
    }
}
