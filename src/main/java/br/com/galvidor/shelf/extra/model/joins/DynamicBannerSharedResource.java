/*
 * Stores DynamicBanner shared resources in their own ORMLite table. It reuses the parent's
 * constructors, locks and persistence flags but writes through this class's DAO and table lock.
 * getDao creates the DAO lazily from the statically injected PersistenceManager, and persist
 * writes only when the row has changed.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource {

  @Inject
  static PersistenceManager _persistenceManager;

  /**
   * Created by the first getDao call and reused afterwards.
   */
  static Dao<DynamicBannerSharedResource, Integer> _dao = null;

  /**
   * Serialises createOrUpdate calls on this table.
   */
  public static final Object DATABASE_LOCK = new Object();

  public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);
    }

    return _dao;
  }

  /**
   * No-argument constructor used when rows are loaded.
   */
  DynamicBannerSharedResource() {
    super();
  }

  public DynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> sharedResource) {
    super(dynamicBanner, resource, sharedResource);
  }

  /**
   * Overridden so that the row is written through this class's DAO and lock.
   */
  @Override
  public void persist() throws SQLException {
    
    _readLock.lock();

    try {

      // Skips the write when the row is current or marked unpersisted; on failure _persisted is
      // cleared so a later call retries.
      if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
        synchronized (DATABASE_LOCK) {
          try {
            getDao().createOrUpdate(this);
          } catch (SQLException | RuntimeException e) {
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
