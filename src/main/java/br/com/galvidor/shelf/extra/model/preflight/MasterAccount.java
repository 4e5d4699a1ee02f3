/*
 * Stores a master account row through an ORMLite DAO that the whole class shares. The row holds an
 * id, a title, a permission list and a publication list. The static manager must be injected
 * before getDao is first called; the DAO is then created once and reused. postConstruct registers
 * the object in the DAO's object cache, and persist writes it at most once through createOrUpdate,
 * under the instance read lock and the class-wide DATABASE_LOCK. backgroundPersist runs the same
 * write on the injected executor.
 */
package br.com.galvidor.shelf.extra.model.preflight;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Created lazily by getDao and shared by all instances.
     */
    static Dao<MasterAccount, String> _dao = null;
    /**
     * Held around each DAO write, so writes from different instances do not run at the same time.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<MasterAccount, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(MasterAccount.class);
        }

        return _dao;
    }

    @Inject BackgroundExecutor _executor;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private boolean _hasPostConstructed = false;

    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * Stored as one serialized value, so the whole list is read and written together.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _permissions;

    /**
     * Each PreflightPublication in the list is written through its own writeObject, which keeps
     * only id, title, name, href and permissions.
     */
    @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
    private ArrayList<PreflightPublication> _publications;

    /**
     * The DAO uses this to build rows; every column starts null.
     */
    public MasterAccount() {

    }

    public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
        _id = id;
        _title = title;
        _permissions = permissions;
        _publications = publications;
    }

    public String getTitle() {
        return _title;
    }

    public List<String> getPermissions() {
        return _permissions;
    }

    public List<PreflightPublication> getPublications() {
        return _publications;
    }

    @Override
    public void postConstruct() {
        // Set before the cache put, so shouldPostConstruct reports false even if the put fails.
        _hasPostConstructed = true;

        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
        }
        catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet claims the single write even when another thread is persisting at the same
            // moment; if the write throws, the flag is cleared so a later call retries.
            if(!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        // createOrUpdate inserts the row when the id is new and updates it
                        // otherwise.
                        getDao().createOrUpdate(this);
                    } catch (SQLException | RuntimeException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }

                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        // Runs persist on the executor; an SQLException is logged and not passed to the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", this);
                }
            }
        });
    }

    @Override
    public int compareTo(MasterAccount another) {
        // Orders accounts by title, ignoring case, so "alpha" sorts before "Beta"; both titles
        // must be non-null.
        return _title.compareToIgnoreCase(another._title);
    }
}
