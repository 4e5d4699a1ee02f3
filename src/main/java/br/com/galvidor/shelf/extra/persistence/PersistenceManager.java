/*
 * Hands out ORMLite DAOs that share one injected connection source and object cache, wrapped in a
 * delegating DAO. createDao(Class, Class) creates the entity's table if it is missing, builds the
 * raw DAO and attaches the shared ModelObjectCache. The one- and two-argument overloads wrap that
 * String-keyed DAO in CacheDao or EntityDao. CacheDao forwards each Dao call to the wrapped DAO
 * after calling DpsUIThreadCatcher.catchMeIfYouCan, and its queryForId reads the object cache
 * before going to the database. clearTable empties a table and then asks the same cache to clear
 * that class.
 */
package br.com.galvidor.shelf.extra.persistence;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.utils.performance.DpsUIThreadCatcher;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One scoped instance, so the DAOs it creates share the same _helper and _modelObjectCache.
 */
@Singleton
public class PersistenceManager {

	/**
	 * Both fields are filled by member injection after this runs, so they are still null inside
	 * the constructor.
	 */
	@Inject
	public PersistenceManager() {
	}

	/**
	 * Supplies the ConnectionSource used for table creation, DAO creation and table clearing.
	 */
	@Inject
	ApplicationOpenHelper _helper;

	/**
	 * Attached to each raw DAO built here; CacheDao.queryForId reads from it and clearTable
	 * removes a class's entries from it.
	 */
	@Inject
	ModelObjectCache _modelObjectCache;

	/**
	 * Creates the table first, so a new entity class works on a fresh database without a separate
	 * schema step. It then builds the DAO and gives it the shared cache, so loaded objects are
	 * stored there and reused.
	 */
	public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> id)
			throws SQLException {
		ConnectionSource source = _helper.getConnectionSource();
		// Must run before DaoManager.createDao so the table exists; if the table is already there,
		// nothing changes.
		TableUtils.createTableIfNotExists(source, clazz);
		final Dao<T, ID> dao = DaoManager.createDao(source, clazz);
		// Without this the DAO would not use ModelObjectCache, and CacheDao.queryForId would have
		// no cache to read.
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}

	/**
	 * A failure is logged and swallowed rather than thrown, so callers cannot tell whether the
	 * table was cleared.
	 */
	public void clearTable(Class<?> clazz) {
		try {
			TableUtils.clearTable(_helper.getConnectionSource(), clazz);
			// Runs only after the table clear succeeded; if clearTable throws, the cache entries
			// stay in place.
			_modelObjectCache.clear(clazz);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
		}
	}

	/**
	 * The key type is fixed to String, so entities with another id type must use createDao(Class,
	 * Class).
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
		return new CacheDao<T, String>(createDao(clazz, String.class), clazz);
	}

	/**
	 * Same as the one-argument form, but the DAO is wrapped in EntityDao, which also keeps type;
	 * only Entity subclasses are accepted.
	 */
	public <T extends Entity> Dao<T, String> createDao(Class<T> clazz,
			String type) throws SQLException {
		return new EntityDao<T>(createDao(clazz, String.class), clazz, type);
	}

	/**
	 * CacheDao for Entity subclasses with String ids, carrying the type string given to createDao.
	 */
	public static class EntityDao<T extends Entity> extends CacheDao<T, String> {

		private static final String DELIMITER = "::::";

		private String _className;

		public EntityDao(Dao<T, String> dao, Class<T> clazz, String className) {
			super(dao, clazz);
			_className = className;
		}

		/**
		 * Goes through CacheDao.queryForId, so lookups still try the shared cache before the
		 * database.
		 */
		@Override
		public T queryForId(String id) throws SQLException {
			return super.queryForId(id);
		}

	}

	/**
	 * Dao decorator around a raw ORMLite DAO. Because it implements the whole Dao interface, it
	 * can be handed to any code that expects a plain DAO.
	 */
	public static class CacheDao<T, ID> implements Dao<T, ID> {

		/**
		 * Does the actual work; when built by PersistenceManager it already has the shared object
		 * cache set.
		 */
		private Dao<T, ID> _dao;
		/**
		 * Class passed with the id when queryForId looks in the object cache.
		 */
		private Class<T> _clazz;

		public CacheDao(Dao<T, ID> dao, Class<T> clazz) {
			_dao = dao;
			_clazz = clazz;
		}

		/**
		 * Queries the database only on a cache miss. For example, after id "a1" was loaded once, a
		 * second lookup returns the cached object without a query; if neither the cache nor the
		 * database has the row, the result is null.
		 */
		@Override
		public T queryForId(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			// getObjectCache is this class's own override, so catchMeIfYouCan runs a second time
			// here. The call relies on the wrapped DAO having a cache, which createDao sets up.
			T ret = getObjectCache().get(_clazz, id);
			if (ret == null) {
				// On a miss the wrapped DAO loads the row, and ORMLite stores the result in that
				// same cache for later calls.
				ret = _dao.queryForId(id);
			}
			return ret;
		}

		@Override
		public T queryForFirst(PreparedQuery<T> preparedQuery)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFirst(preparedQuery);
		}

		@Override
		public List<T> queryForAll() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForAll();
		}

		@Override
		public List<T> queryForEq(String fieldName, Object value)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForEq(fieldName, value);
		}

		@Override
		public List<T> queryForMatching(T matchObj) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForMatching(matchObj);
		}

		@Override
		public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForMatchingArgs(matchObj);
		}

		@Override
		public List<T> queryForFieldValues(Map<String, Object> fieldValues)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFieldValues(fieldValues);
		}

		@Override
		public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFieldValuesArgs(fieldValues);
		}

		/**
		 * Unlike queryForId, this goes straight to the wrapped DAO without this class's cache
		 * check.
		 */
		@Override
		public T queryForSameId(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForSameId(data);
		}

		@Override
		public QueryBuilder<T, ID> queryBuilder() {
			// The builder comes from the wrapped DAO, so the check runs when the builder is
			// fetched, not when statements built with it run later.
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryBuilder();
		}

		@Override
		public UpdateBuilder<T, ID> updateBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateBuilder();
		}

		@Override
		public DeleteBuilder<T, ID> deleteBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteBuilder();
		}

		@Override
		public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.query(preparedQuery);
		}

		@Override
		public int create(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.create(data);
		}

		@Override
		public T createIfNotExists(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.createIfNotExists(data);
		}

		/**
		 * Returns the wrapped DAO's status, which says whether a row was created or updated and
		 * how many rows changed.
		 */
		@Override
		public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.createOrUpdate(data);
		}

		@Override
		public int update(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.update(data);
		}

		/**
		 * Changes the row's id in the database; data and newId go to the wrapped DAO unchanged.
		 */
		@Override
		public int updateId(T data, ID newId) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateId(data, newId);
		}

		@Override
		public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.update(preparedUpdate);
		}

		@Override
		public int refresh(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.refresh(data);
		}

		@Override
		public int delete(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(data);
		}

		@Override
		public int deleteById(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteById(id);
		}

		@Override
		public int delete(Collection<T> datas) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(datas);
		}

		@Override
		public int deleteIds(Collection<ID> ids) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteIds(ids);
		}

		@Override
		public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(preparedDelete);
		}

		/**
		 * Each iterator keeps a database result open until it is closed or walked to the end;
		 * closeLastIterator below closes the most recent one.
		 */
		@Override
		public CloseableIterator<T> iterator() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator();
		}

		@Override
		public CloseableIterator<T> iterator(int resultFlags) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(resultFlags);
		}

		@Override
		public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(preparedQuery);
		}

		@Override
		public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery,
				int resultFlags) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(preparedQuery, resultFlags);
		}

		@Override
		public CloseableWrappedIterable<T> getWrappedIterable() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getWrappedIterable();
		}

		@Override
		public CloseableWrappedIterable<T> getWrappedIterable(
				PreparedQuery<T> preparedQuery) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getWrappedIterable(preparedQuery);
		}

		@Override
		public void closeLastIterator() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.closeLastIterator();
		}

		/**
		 * Arguments bind to the ? placeholders in query, and rows come back as string arrays.
		 */
		@Override
		public GenericRawResults<String[]> queryRaw(String query,
				String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, arguments);
		}

		@Override
		public <UO> GenericRawResults<UO> queryRaw(String query,
				RawRowMapper<UO> mapper, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, mapper, arguments);
		}

		@Override
		public <UO> GenericRawResults<UO> queryRaw(String query,
				DataType[] columnTypes, RawRowObjectMapper<UO> mapper,
				String... arguments) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, columnTypes, mapper, arguments);
		}

		@Override
		public GenericRawResults<Object[]> queryRaw(String query,
				DataType[] columnTypes, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(query, columnTypes, arguments);
		}

		/**
		 * Returns the first column of the first result row as a long.
		 */
		@Override
		public long queryRawValue(String query, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRawValue(query, arguments);
		}

		@Override
		public int executeRaw(String statement, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.executeRaw(statement, arguments);
		}

		@Override
		public int executeRawNoArgs(String statement) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.executeRawNoArgs(statement);
		}

		@Override
		public int updateRaw(String statement, String... arguments)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateRaw(statement, arguments);
		}

		/**
		 * Runs callable through the wrapped DAO's batch handling and returns its result.
		 */
		@Override
		public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.callBatchTasks(callable);
		}

		@Override
		public String objectToString(T data) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.objectToString(data);
		}

		@Override
		public boolean objectsEqual(T data1, T data2) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.objectsEqual(data1, data2);
		}

		@Override
		public ID extractId(T data) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.extractId(data);
		}

		@Override
		public Class<T> getDataClass() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getDataClass();
		}

		@Override
		public FieldType findForeignFieldType(Class<?> clazz) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.findForeignFieldType(clazz);
		}

		@Override
		public boolean isUpdatable() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isUpdatable();
		}

		@Override
		public boolean isTableExists() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isTableExists();
		}

		@Override
		public long countOf() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.countOf();
		}

		@Override
		public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.countOf(preparedQuery);
		}

		@Override
		public void assignEmptyForeignCollection(T parent, String fieldName)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.assignEmptyForeignCollection(parent, fieldName);
		}

		@Override
		public <FT> ForeignCollection<FT> getEmptyForeignCollection(
				String fieldName) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getEmptyForeignCollection(fieldName);
		}

		@Override
		public void setObjectCache(boolean enabled) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectCache(enabled);
		}

		/**
		 * Replaces the cache that queryForId reads, because getObjectCache returns whatever cache
		 * the wrapped DAO holds.
		 */
		@Override
		public void setObjectCache(ObjectCache objectCache)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectCache(objectCache);
		}

		@Override
		public ObjectCache getObjectCache() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getObjectCache();
		}

		@Override
		public void clearObjectCache() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.clearObjectCache();
		}

		@Override
		public T mapSelectStarRow(DatabaseResults results) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.mapSelectStarRow(results);
		}

		@Override
		public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getSelectStarRowMapper();
		}

		@Override
		public RawRowMapper<T> getRawRowMapper() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getRawRowMapper();
		}

		/**
		 * Asks the wrapped DAO, not the object cache that queryForId checks first.
		 */
		@Override
		public boolean idExists(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.idExists(id);
		}

		/**
		 * Pair with endThreadConnection on the same connection; commit, rollBack and
		 * setAutoCommit(connection, ...) act on a connection obtained this way.
		 */
		@Override
		public DatabaseConnection startThreadConnection() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.startThreadConnection();
		}

		@Override
		public void endThreadConnection(DatabaseConnection connection)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.endThreadConnection(connection);
		}

		@Override
		public void setAutoCommit(boolean autoCommit) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setAutoCommit(autoCommit);
		}

		@Override
		public void setAutoCommit(DatabaseConnection connection,
				boolean autoCommit) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setAutoCommit(connection, autoCommit);
		}

		@Override
		public boolean isAutoCommit() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isAutoCommit();
		}

		@Override
		public boolean isAutoCommit(DatabaseConnection connection)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isAutoCommit(connection);
		}

		@Override
		public void commit(DatabaseConnection connection) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.commit(connection);
		}

		@Override
		public void rollBack(DatabaseConnection connection) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.rollBack(connection);
		}

		@Override
		public ConnectionSource getConnectionSource() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getConnectionSource();
		}

		@Override
		public void setObjectFactory(ObjectFactory<T> objectFactory) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectFactory(objectFactory);
		}

		/**
		 * The last forwarded method; like the others, it adds only the catchMeIfYouCan call before
		 * delegating.
		 */
		@Override
		public CloseableIterator<T> closeableIterator() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.closeableIterator();
		}
	}
}
