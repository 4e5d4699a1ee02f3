/*
 * Writes one article-to-shared-resource join row to its own table at most once per successful
 * write, using the persisted and unpersisted flags and the read lock inherited from the
 * superclass.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Join between an Article and a SharedResource it uses. Has its own table, DAO and database lock
 * and reuses the superclass's persistence flags and locks.
 */
@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource {

  @Inject
  static PersistenceManager _persistenceManager;

  static Dao<ArticleSharedResource, Integer> _dao = null;

  public static final Object DATABASE_LOCK = new Object();

  /**
   * The DAO is built on the first call from the injected persistence manager and reused
   * afterwards.
   */
  public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
    }

    return _dao;
  }

  ArticleSharedResource() {
    super();
  }

  public ArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource) {
    super(article, resource, sharedResource);
  }

  @Override
  public void persist() throws SQLException {

    _readLock.lock();

    try {

      // getAndSet marks the row persisted before writing, so a repeat call skips the write; a row
      // already unpersisted is never written.
      if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
        synchronized (DATABASE_LOCK) {
          try {
            getDao().createOrUpdate(this);
          } catch (SQLException | RuntimeException e) {
            // Clearing the flag after a failed write lets a later persist call try again.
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
