/*
 * Base for per-entity download managers: it keeps one pending-downloads flag and broadcasts each
 * change of it on a Boolean signal. Subclasses supply the entity and handle download blockers that
 * pause or resume their work.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager {
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    /**
     * Starts false, so the first call with true dispatches.
     */
    private boolean _hasPendingDownloads = false;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    abstract Entity getEntity();

    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }

    protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads) {
        // Dispatches only on a real change; repeated calls with the same value stay silent, so
        // listeners must read hasPendingDownloads to learn the current state.
        if (_hasPendingDownloads != hasPendingDownloads) {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    abstract void addDownloadBlocker(Object blocker, boolean emergency);
    abstract void removeDownloadBlocker(Object blocker);
}
