/*
 * Holds one publication entry of a master account and links it to a stored Publication reference.
 * Only id, title, name, href and permissions are serialized. Everything else is rebuilt by init,
 * which both the constructor and readObject call. getEdsPublication loads the reference once,
 * either from the database by "urn:" plus the id or by creating a new publication.
 * refreshEdsPublication runs at most one update at a time on the network executor; the update
 * dispatches the logo-change signal when the logo href changes and marks the entry recent when the
 * attempt ends.
 */
package br.com.galvidor.shelf.extra.model.preflight;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
    @Inject static SignalFactory _signalFactory;

    private static final long serialVersionUID = 1L;

    private String _id;
    private String _title;
    private String _name;
    private String _href;

    /**
     * Created in init from the static factory; listeners receive the new logo href.
     */
    private SignalFactory.SignalImpl<String> _logoHrefChanged = null;

    private ArrayList<String> _permissions = null;

    /**
     * These flags are also recreated in init, because deserialization does not run field
     * initializers for this class.
     */
    private AtomicBoolean _isRecent = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
    private AtomicBoolean _isEdsPublicationUpdating = new AtomicBoolean(false);
    /**
     * Stays null until getEdsPublication first runs.
     */
    private UnversionedReference<Publication> _edsPublication = null;

    private Runnable _updateEdsPublicationRunnable;

    @Inject EntityFactory _entityFactory;
    @Inject NetworkExecutor _netExecutor;
    @Inject SettingsService _settingsService;

    private void init() {
        // Fills the three injected fields from the application graph; the constructor reads the
        // settings service right after init returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _logoHrefChanged = _signalFactory.createSignal();

        _isRecent = new AtomicBoolean(false);
        _hasLoadedEdsPublication = new AtomicBoolean(false);
        _isEdsPublicationUpdating = new AtomicBoolean(false);

        _updateEdsPublicationRunnable = new Runnable() {
            @Override
            public void run() {
                // Captured before the update, so the logo hrefs can be compared afterwards.
                Publication currentPublication = getEdsPublication().getCurrent();

                Operation op;
                // A shell publication is refreshed in full; otherwise the reference only checks
                // for a newer version.
                if(currentPublication.isShell()) {
                    op = currentPublication.refresh();
                } else {
                    op = getEdsPublication().checkForUpdate();
                }

                try {
                    op.waitForCompletion();

                    if(op.getState() == OperationState.COMPLETED) {
                        // This is the same monitor that getEdsPublication locks, so the update
                        // does not overlap a first load.
                        synchronized (_hasLoadedEdsPublication) {
                            getEdsPublication().update(false);

                            Publication newPublication = getEdsPublication().getCurrent();

                            // Objects.equals treats two null hrefs as equal, so a change from null
                            // to null sends no signal.
                            if(!Objects.equals(currentPublication.getLogoHref(), newPublication.getLogoHref())) {
                                _logoHrefChanged.dispatch(newPublication.getLogoHref());
                            }
                        }
                    }

                } catch (OperationException | InterruptedException e) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
                }
                finally {
                    // Runs after success, failure or interruption. Clearing the flag lets
                    // refreshEdsPublication start a new update, and the entry counts as recent
                    // even when the update failed.
                    _isEdsPublicationUpdating.set(false);

                    _isRecent.set(true);
                }
            }
        };
    }

    /**
     * If we don't have an implementation of writeObject then these
     * field objects would be attempting to be serialized themselves
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version number is written first, and readObject reads and drops it; the five fields
        // follow in an order that readObject must match.
        out.writeLong(serialVersionUID);

        out.writeObject(_id);
        out.writeObject(_title);
        out.writeObject(_name);
        out.writeObject(_href);
        out.writeObject(_permissions);
    }

    /**
     * Just as with writeObject, the fields also have to be deserialized one by one.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong();

        _id = (String) in.readObject();
        _title = (String) in.readObject();
        _name = (String) in.readObject();
        _href = (String) in.readObject();
        _permissions = (ArrayList<String>) in.readObject();

        // Recreates the flags, the signal, the runnable and the injected fields, none of which are
        // in the stream.
        init();
    }

    public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
        _id = id;
        _title = title;
        _name = name;

        if(href != null) {
            _href = href;
        }
        else {
            // With id "abc" and no href, the href becomes "/publication/abc".
            _href = "/publication/" + id;
        }

        _permissions = permissions;

        init();

        // Runs after init because the settings service is injected there. With segment name
        // "phone", the href above becomes "/publication/abc?deviceSegment=phone". The serialized
        // href already carries this suffix, and readObject does not add it again.
        _href = _href + "?deviceSegment=" + _settingsService.getSegmentName();
    }

    @Override
    public int compareTo(PreflightPublication another) {
        return _title.compareToIgnoreCase(another._title);
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getLogoHref() {
        // Loads the reference on first use, so this call may query the database or create a
        // publication.
        return getEdsPublication().getCurrent().getLogoHref();
    }

    public ArrayList<String> getPermissions() {
        return _permissions;
    }

    public Signal<String> getLogoHrefChangedSignal() {
        return _logoHrefChanged;
    }

    public boolean isRecent() {
        return _isRecent.get();
    }

    public UnversionedReference<Publication> getEdsPublication() {
        synchronized (_hasLoadedEdsPublication) {
            // Only the first call loads; every later call returns the cached reference, even if
            // the query failed.
            if(_hasLoadedEdsPublication.compareAndSet(false, true)) {
                String projectId = "urn:" + _id;

                synchronized (UnversionedReference.DATABASE_LOCK) {
                    try {
                        _edsPublication = UnversionedReference.getDao().queryForId(projectId);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                    }
                }

                // Covers both a missing row and a failed query: a new publication is made from the
                // id and href, persisted in the background, and its reference is kept.
                if(_edsPublication == null) {
                    Publication publication = _entityFactory.createPublication(_id, _href);

                    publication.backgroundPersist();

                    _edsPublication = publication.getPublication();
                }
            }
        }

        return _edsPublication;
    }

    public void refreshEdsPublication() {
        // The runnable's finally block clears this flag, so a call made while an update is running
        // does nothing.
        if(_isEdsPublicationUpdating.compareAndSet(false, true)) {
            _netExecutor.execute(_updateEdsPublicationRunnable);
        }
    }
}
