/*
 * Models an article as a database row, extending DynamicContent with layout, paging and product-id
 * data. Instances are built from an ArticleDescriptor produced by the injected parser, or loaded
 * by the ORM and then set up in postConstruct. Getters read state under the inherited read lock.
 * updateWith merges a new descriptor under the write lock, collects PropertyChange records and
 * dispatches them once the lock is released. The pages-viewed BitSet is serialized to Base64 text
 * in persist and restored in postConstruct. All instances share one lazily created DAO and one
 * database lock.
 */
package br.com.galvidor.shelf.extra.model;

import android.util.Base64;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.download.RefreshProductIdsOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;
import br.com.galvidor.shelf.extra.utils.Version;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Fields with DatabaseField are stored as columns; _tiles, _layoutPolicy, _isLegacyFolioFormat,
 * _isServedFromPhoneGap and the raw parsed flag live only in memory and come from descriptors.
 */
@DatabaseTable
public class Article extends DynamicContent<Article> {
	/**
	 * Shared by every Article and created on the first getDao call.
	 */
	static Dao<Article, String> _dao = null;

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Creates the DAO for table "Article" on first use and reuses it afterwards; the static
	 * PersistenceManager must already be injected, or the first call fails.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class, "Article");
		}

		return _dao;
	}

	/**
	 * One lock object shared by all Articles and returned by getDatabaseLock.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Filled by members injection; jsonToDescriptor depends on it.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "hideFromBrowsePage")
	private boolean _hideFromBrowsePage = false;
	/**
	 * Stays -1 until a descriptor supplies a page count.
	 */
	@DatabaseField(columnName = "pages")
	private int _pages = -1;
	@DatabaseField(columnName = "smoothScrolling")
	private boolean _isSmoothscrolling = false;
	/**
	 * Stored as a serialized Java object rather than as separate columns, as is _formatVersion
	 * below.
	 */
	@DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
	private Dimension _dimensions = null;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;
	/**
	 * Base64 text of the serialized _pagesViewed BitSet, written by persist; the empty default
	 * makes postConstruct start an empty BitSet.
	 */
	@DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
	private String _collectionData = "";
	/**
	 * Taken from the "productIds" entry of the descriptor's links.
	 */
	@DatabaseField(columnName = "productIdsHref")
	protected String _productIdsHref = null;
	/**
	 * Defaults to true here, and the constructor also falls back to true when building from a
	 * descriptor.
	 */
	@DatabaseField(columnName = "isFitToScreen")
	protected boolean _isFitToScreen = true;
	@DatabaseField(columnName = "migrated")
	protected boolean _isMigrated;

	/**
	 * Not a column and set only by the descriptor constructor; updateWith never changes it.
	 */
	protected boolean _isLegacyFolioFormat = false;

	/**
	 * Final list whose contents are replaced in place, so a list returned earlier by getTiles
	 * shows later updates.
	 */
	private final List<Tile> _tiles = new ArrayList<Tile>();
	private LayoutType _layoutPolicy = null;
	/**
	 * Null until postConstruct restores it from _collectionData.
	 */
	private BitSet _pagesViewed = null;
	private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);
	private final Object _refreshProductIdsLock = new Object();
	/**
	 * Raw flag only; isParsed also requires a manifest or the PhoneGap flag.
	 */
	private boolean _isArticleAndOverlaysXmlParsed = false;

	@DatabaseField(columnName = "articleText")
	protected String _articleText;

	/**
	 * Used by the injection adapter; fields keep their declared defaults until postConstruct runs.
	 */
	Article() {
		super();
	}

	public Article(ArticleDescriptor articleDescriptor) {
		super(articleDescriptor);

		_pages = PrimitiveUtils.safeAssign(articleDescriptor.pages);
		// Without tiles in the descriptor the list stays empty.
		if (articleDescriptor.tiles != null) {
			_tiles.clear();
			_tiles.addAll(articleDescriptor.tiles);
		}

		_layoutPolicy = articleDescriptor.layoutPolicy;

		_isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);

		_hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);

		_dimensions = articleDescriptor.dimensions;
		_formatVersion = articleDescriptor.formatVersion;
		_isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
		_accessState = AccessState.parse(articleDescriptor.accessState);
		_isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
		_articleText = articleDescriptor.articleText;
		_isArticleAndOverlaysXmlParsed = articleDescriptor.isParsed;
		_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen, true);

		// Only a non-null descriptor value replaces the false default.
		if (articleDescriptor.isServedFromPhoneGap != null) {
			_isServedFromPhoneGap.set(articleDescriptor.isServedFromPhoneGap.booleanValue());
		}

		// Only the "articleFolio" and "productIds" links are used: the first sets the inherited
		// manifest href and the second the product-ids href.
		if (articleDescriptor.links != null) {
			Map<String, LinkDescriptor> links = articleDescriptor.links;

			if (links.containsKey("articleFolio")) {
				_manifestHref = links.get("articleFolio").href;
			}

			if (links.containsKey("productIds")) {
				_productIdsHref = links.get("productIds").href;
			}
		}
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		// Registers this instance in the DAO's object cache under its id, which assumes that cache
		// is a ModelObjectCache.
		try {
			((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(Article.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
		}

		// Non-empty data is Base64-decoded and then deserialized into the BitSet.
		if (_collectionData.length() > 0) {
			ObjectInputStream ois = null;
			try {
				byte[] input = Base64.decode(_collectionData, Base64.DEFAULT);
				ois = new ObjectInputStream(new ByteArrayInputStream(input));

				try {
					_pagesViewed = (BitSet) ois.readObject();
				} catch (Exception e) {
					// If reading or casting the object fails, an empty BitSet is used in place of
					// the stored one.
					_pagesViewed = new BitSet();
				}
			} catch (StreamCorruptedException e) {
				// This is reached when the decoded bytes lack a valid serialization header;
				// _pagesViewed is not assigned on this path.
				DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
			} catch (IOException e) {
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
			} finally {
				// ois stays null if the stream could not be opened.
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
					}
				}
			}
		} else {
			_pagesViewed = new BitSet();
		}
	}

	@Override
	public String getType() {
		return "Article";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		// Needs members injection to have set _entityParser.
		return _entityParser.parseArticle(json);
	}

	/**
	 * This getter and the ones below take the read lock, so none of them sees a value while
	 * updateWith is changing it.
	 */
	public String getProductIdsHref() {
		_readLock.lock();
		try {
			return _productIdsHref;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat() {
		_readLock.lock();
		try {
			return _isLegacyFolioFormat;
		} finally {
			_readLock.unlock();
		}
	}

	public String getArticleText() {
		_readLock.lock();
		try {
			return _articleText;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public List<PropertyChange<Article>> updateWith(ModificationKey modificationKey, Object sender, EntityDescriptor descriptor, boolean suppressSignal) {
		// Any other descriptor type is rejected before a lock is taken.
		if (!(descriptor instanceof ArticleDescriptor)) {
			throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
		}

		ArticleDescriptor articleDescriptor = (ArticleDescriptor) descriptor;

		// The superclass is called with suppressSignal true so it does not dispatch on its own;
		// its changes join this method's list and go out in one dispatch.
		_writeLock.lock();
		List<PropertyChange<Article>> changes;
		try {
			changes = super.updateWith(modificationKey, sender, descriptor, true);
		} catch (RuntimeException e) {
			// The finally block below is not entered yet, so the lock must be released here before
			// the exception is rethrown.
			_writeLock.unlock();
			throw e;
		}

		try {
			// Snapshot of derived values after the superclass update but before this class's
			// fields change; getCalculatedChanges compares against it at the end.
			Queue<Object> oldCalculatedPropertyValues = getCalculatedPropertyValues();

			AccessState newAccessState = AccessState.parse(articleDescriptor.accessState);
			// In this and the following blocks, a null descriptor value means "not supplied" and
			// leaves the field alone. Example: with pages 12 against the current -1, one "pages"
			// change from -1 to 12 is recorded; with pages null, nothing changes.
			if (articleDescriptor.accessState != null && _accessState != newAccessState) {
				changes.add(new PropertyChange<Article>(this, "accessState", _accessState, newAccessState, sender));
				_accessState = newAccessState;
			}

			if (articleDescriptor.hideFromBrowsePage != null && _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage.booleanValue()) {
				changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, sender));
				_hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
			}

			if (articleDescriptor.pages != null && _pages != articleDescriptor.pages.intValue()) {
				changes.add(new PropertyChange<Article>(this, "pages", _pages, articleDescriptor.pages, sender));
				_pages = articleDescriptor.pages.intValue();
			}

			if (articleDescriptor.tiles != null) {
				// A supplied tile list always records a change, even when it is equal to the
				// current one; the old list is copied because _tiles is cleared in place next.
				changes.add(new PropertyChange<Article>(this, "tiles", new ArrayList<Tile>(getTiles()), articleDescriptor.tiles, sender));
				_tiles.clear();
				_tiles.addAll(articleDescriptor.tiles);
			}

			if (articleDescriptor.layoutPolicy != null && (_layoutPolicy == null || !_layoutPolicy.equals(articleDescriptor.layoutPolicy))) {
				changes.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, sender));
				_layoutPolicy = articleDescriptor.layoutPolicy;
			}

			if (articleDescriptor.isSmoothscrolling != null && _isSmoothscrolling != articleDescriptor.isSmoothscrolling.booleanValue()) {
				changes.add(new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, sender));
				_isSmoothscrolling = articleDescriptor.isSmoothscrolling.booleanValue();
			}

			if (articleDescriptor.dimensions != null && (_dimensions == null || !_dimensions.equals(articleDescriptor.dimensions))) {
				changes.add(new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, sender));
				_dimensions = articleDescriptor.dimensions;
			}

			if (articleDescriptor.formatVersion != null && (_formatVersion == null || !_formatVersion.equals(articleDescriptor.formatVersion))) {
				changes.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, sender));
				_formatVersion = articleDescriptor.formatVersion;
			}

			// This records only the raw flag; the calculated check at the end can add a second
			// "isParsed" entry for the derived value.
			if (articleDescriptor.isParsed != null && _isArticleAndOverlaysXmlParsed != articleDescriptor.isParsed.booleanValue()) {
				changes.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, articleDescriptor.isParsed, sender));
				_isArticleAndOverlaysXmlParsed = articleDescriptor.isParsed.booleanValue();
			}

			if (articleDescriptor.links != null) {
				Map<String, LinkDescriptor> links = articleDescriptor.links;

				if (links.containsKey("articleFolio")) {
					String href = links.get("articleFolio").href;
					// An href equal to the current one records nothing.
					if (!href.equals(_manifestHref)) {
						changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, href, sender));
						_manifestHref = href;
					}
				}

				if (links.containsKey("productIds")) {
					String href = links.get("productIds").href;
					if (!href.equals(_productIdsHref)) {
						changes.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, href, sender));
						_productIdsHref = href;
					}
				}
			}

			if (articleDescriptor.isMigrated != null && _isMigrated != articleDescriptor.isMigrated.booleanValue()) {
				changes.add(new PropertyChange<Article>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, sender));
				_isMigrated = articleDescriptor.isMigrated.booleanValue();
			}

			if (articleDescriptor.isFitToScreen != null && _isFitToScreen != articleDescriptor.isFitToScreen.booleanValue()) {
				changes.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, sender));
				_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
			}

			// Derived-value changes are appended after all field changes.
			changes.addAll(getCalculatedChanges(oldCalculatedPropertyValues, sender));

			if (!changes.isEmpty()) {
				// Any change marks the object as no longer persisted.
				_persisted.set(false);
			}
		} finally {
			// Listeners are called only after the write lock is released.
			_writeLock.unlock();
			// With suppressSignal set, nothing is dispatched, but the caller still gets the list.
			if (!changes.isEmpty() && !suppressSignal) {
				_changedSignal.dispatch(changes);
			}
		}

		return changes;
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues() {
		// The superclass values come first in the queue; getCalculatedChanges removes them in the
		// same order before taking the isParsed entry added here.
		Queue<Object> values = super.getCalculatedPropertyValues();

		values.add(isParsed());

		return values;
	}

	@Override
	protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> oldCalculatedValues, Object sender) {
		List<PropertyChange<Article>> changes = super.getCalculatedChanges(oldCalculatedValues, sender);

		// Takes the next entry in the queue, which is the isParsed value added by
		// getCalculatedPropertyValues.
		Object oldValue = oldCalculatedValues.remove();
		if (((Boolean) oldValue).booleanValue() != isParsed()) {
			changes.add(new PropertyChange<Article>(this, "isParsed", oldValue, isParsed(), sender));
		}

		return changes;
	}

	public boolean hideFromBrowsePage() {
		_readLock.lock();
		try {
			return _hideFromBrowsePage;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getTiles() {
		_readLock.lock();
		try {
			// Returns the internal list itself, not a copy.
			return _tiles;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy() {
		_readLock.lock();
		try {
			return _layoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSmoothscrolling() {
		_readLock.lock();
		try {
			return _isSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFitToScreen() {
		_readLock.lock();
		try {
			return _isFitToScreen;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isMigrated() {
		_readLock.lock();
		try {
			return _isMigrated;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isServedFromPhoneGap() {
		_readLock.lock();
		try {
			return _isServedFromPhoneGap.get();
		} finally {
			_readLock.unlock();
		}
	}

	public Dimension getDimensions() {
		_readLock.lock();
		try {
			return _dimensions;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * True only when the XML-parsed flag is set and the manifest is loaded, or the article is served
	 * from a local content server, which gives it no manifest.
	 */
	@Override
	public boolean isParsed() {
		_readLock.lock();
		try {
			// Example: with the raw flag true, no manifest and the PhoneGap flag false, the result
			// is false.
			if ((_manifest != null || _isServedFromPhoneGap.get()) && _isArticleAndOverlaysXmlParsed) {
				return true;
			}

			return false;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Changes only the raw parsed flag; it needs a valid modificationKey and dispatches a single
	 * change after unlocking, and only when the value differs.
	 */
	public void setArticleAndOverlaysXmlParsed(ModificationKey modificationKey, Object sender, boolean isParsed) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

		_writeLock.lock();
		try {
			if (_isArticleAndOverlaysXmlParsed != isParsed) {
				changes.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, isParsed, sender));
				_isArticleAndOverlaysXmlParsed = isParsed;
			}
		} finally {
			_writeLock.unlock();
		}

		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	public boolean canPreview() {
		// Decided by the inherited entitlement service.
		return _entitlementService.canPreview(this);
	}

	@Override
	public void persist() throws SQLException {
		// _pagesViewed is encoded into _collectionData first, so the row written by super.persist
		// holds the current BitSet.
		_readLock.lock();
		try {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(_pagesViewed);
				// The stream is closed before toByteArray so all buffered bytes reach the array.
				oos.close();

				_collectionData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

				baos.close();
			} catch (IOException e) {
				// When serialization fails, the row is still written with the previous
				// _collectionData.
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
			}

			super.persist();
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String toString() {
		// The hash code tells apart separate in-memory objects that share an id.
		return "[Article " + getId() + " -- " + hashCode() + "]";
	}

	/**
	 * Returns the running refresh-product-ids operation for this Article, or creates and starts a new one.
	 */
	public RefreshProductIdsOperation refreshProductIds() {
		// The check and the start happen under one lock, so concurrent callers get the same
		// operation instead of each starting one.
		synchronized (_refreshProductIdsLock) {
			Operation op = getCurrentStateChangingOperation();
			// Only a running refresh-product-ids operation is reused; any other running operation
			// leads to a new one being created.
			if (op instanceof RefreshProductIdsOperation) {
				return (RefreshProductIdsOperation) op;
			}

			op = _operationFactory.createRefreshProductIdsOperation(this);
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				// A freshly created operation is not expected to be started already; it is
				// returned anyway.
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}

			return (RefreshProductIdsOperation) op;
		}
	}

	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		synchronized (_haveLoadedSharedResources) {
			// The flag is set before the query runs, so resources load at most once per instance
			// and a failed query is not retried.
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized (ArticleSharedResource.DATABASE_LOCK) {
						// Loads the ArticleSharedResource rows whose dynamicContent column points
						// at this Article, holding that table's lock.
						_sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
				}
			}
		}
		_readLock.lock();
		try {
			// Returns the internal list, not a copy.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		// Gives the superclass the shared Article DAO.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
}
