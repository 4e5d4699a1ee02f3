/*
 * Maps one row of a join table that links a Layout to a CardTemplate and is stored through
 * ORMLite. Rows read from the database hold only the ids of their two references, and getLayout
 * and getCardTemplate swap each one for a full object fetched by id on first use. Once
 * postConstruct has registered a handler on the card template, a change to its width or height
 * invalidates the layout. persist writes the row once, guarded by per-instance flags and a
 * class-wide lock.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class LayoutCardTemplate implements Persistent {
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<LayoutCardTemplate, Integer> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    /**
     * The DAO is built on the first call and cached, so the static PersistenceManager must already
     * have been injected.
     */
    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class,
                    Integer.class);
        }
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);

    private AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CardTemplate>> data) {
            for (PropertyChange<CardTemplate> change : data) {
                // Only size changes matter; a change to any other property name is ignored.
                if (change.getPropertyName().equals("width")
                        || change.getPropertyName().equals("height")) {
                    getLayout()
                            .invalidate();
                }
            }
        }
    };

    /**
     * uniqueCombo on both foreign columns makes each layout and card template pair unique, and the
     * shared index name puts both columns in a single index.
     */
    @DatabaseField(columnName = "layoutId", foreign = true, uniqueCombo = true, indexName = "queryIndex")
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId", foreign = true, uniqueCombo = true, indexName = "queryIndex")
    private CardTemplate _cardTemplate;

    /**
     * Used for rows loaded from the database, so the object already counts as persisted and
     * persist will not write it again; its references stay unloaded until they are asked for.
     */
    LayoutCardTemplate() {
        _persisted.set(true);
    }

    /**
     * Both references are full objects here, so no lazy load is needed, and _persisted stays false
     * so the first persist writes the row.
     */
    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        _layout = layout;
        _cardTemplate = cardTemplate;

        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    public Layout getLayout() {
        // getAndSet marks the reference as loaded before the query, so only the first call goes to
        // the database; a failed query is logged and not retried, which leaves the id-only object
        // in place.
        if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Problem loading Layout reference");
                }
            }
        }

        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        if (!_hasLoadedCardTemplate.getAndSet(true)
                && _cardTemplate != null) {
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    _cardTemplate = CardTemplate.getDao()
                            .queryForId(_cardTemplate.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Failed to load CardTemplate from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // Setting the flag makes shouldPostConstruct return false from now on.
        _hasPostConstructed = true;

        getCardTemplate()
                .getChangedSignal().add(_cardTemplateChangeHandler);
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Only the first call reaches the database, and nothing is written once _unpersisted
            // is set.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException | RuntimeException e) {
                        // Clearing the flag after a failed write lets a later persist call try
                        // again.
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
