/*
 * Holds the descriptive fields of content entities as ORMLite columns, builds them from a
 * ContentDescriptor, and merges later descriptors through updateWith, which records each changed
 * field as a PropertyChange and dispatches the list. Static queryById resolves an id and a type
 * name to a concrete subclass, first from the shared ModelObjectCache and then from that type's
 * DAO. Getters read under _readLock while updateWith writes under _writeLock. Entitlement checks
 * pass the comma-joined product ids to the injected EntitlementService. The refresh and purchase
 * methods reuse a running operation of the same kind or start a new one on _executor.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.vo.ContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.PurchaseOperation;
import br.com.galvidor.shelf.extra.operation.RefreshEntitlementsOperation;
import br.com.galvidor.shelf.extra.operation.RefreshOffersOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * T names the concrete subclass, so updateWith returns PropertyChange<T> lists and getInternalDao
 * a Dao<T, String> for that subclass.
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {
    /**
     * Static and shared by all instances; ContentElement$$StaticInjection assigns it and
     * queryByIdFromCache dereferences it, so the static injection must have run before any lookup.
     */
    @Inject static ModelObjectCache _modelObjectCache;
    /**
     * Assigned by ContentElement$$InjectAdapter.injectMembers; isEntitled and hasEntitlement
     * dereference it, so they need an instance that went through injection.
     */
    @Inject EntitlementService _entitlementService;

    // General fields
    @DatabaseField(columnName="title")
    private String _title = null;

    @DatabaseField(columnName="shortTitle")
    private String _shortTitle = null;

    /**
     * LONG_STRING keeps the full abstract in a long-text column instead of ORMLite's default
     * width-limited string column.
     */
    @DatabaseField(columnName="abstract", dataType=DataType.LONG_STRING)
    private String _abstract = null;

    @DatabaseField(columnName="shortAbstract")
    private String _shortAbstract = null;

    @DatabaseField(columnName="category")
    private String _category = null;

    @DatabaseField(columnName="author")
    private String _author = null;

    @DatabaseField(columnName="advertiser")
    private String _advertiser = null;

    @DatabaseField(columnName="isAd")
    private boolean _isAd = false;

    /**
     * SERIALIZABLE stores the whole DynamicSizedImageHref as a serialized blob, so changing that
     * class's serialized form affects reading rows already saved.
     */
    @DatabaseField(columnName="thumbnailHref", dataType=DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref = null;

    @DatabaseField(columnName="socialSharingUrl")
    private String _socialSharingUrl = null;

    @DatabaseField(columnName="socialSharingImageHref", dataType=DataType.SERIALIZABLE)
    private DynamicSizedImageHref _socialSharingImageHref = null;

    // Comma-separated list of product ids used for entitlement lookups
    @DatabaseField(columnName="productIds")
    private String _productIds = null;

    @DatabaseField(columnName="isUpgradePending")
    private boolean _isUpgradePending = false;

    @DatabaseField(columnName="importance")
    private String _importance = null;

    @DatabaseField(columnName="availabilityDate")
    private Date _availabilityDate = null;

    /**
     * Declared as ArrayList rather than List because ORMLite's SERIALIZABLE type needs a field
     * whose declared type is Serializable.
     */
    @DatabaseField(columnName="keywords", dataType=DataType.SERIALIZABLE)
    private ArrayList<String> _keywords = null;

    @DatabaseField(columnName="url")
    private String _url = null;

    /**
     * Plain monitors, not columns. There is one per operation-starting method, so
     * refreshEntitlements, refreshOffers and purchase each serialize only their own callers and
     * never block one another.
     */
    private final Object _refreshEntitlementsLock = new Object();
    private final Object _refreshOffersLock = new Object();
    private final Object _purchaseLock = new Object();

    @DatabaseField(columnName="department")
    private String _department;

    @DatabaseField(columnName="authorUrl")
    private String _authorUrl;

    /**
     * Resolves an id plus a type name (Article, Collection, Banner, DynamicBanner or
     * FilteredCollection) to an element, checking the shared cache before the database. Any other
     * type name falls through both switches and yields null, as does an id with no match. A null
     * elementType throws NullPointerException because a Java String switch dereferences it.
     */
    public static ContentElement<?> queryById(String id, String elementType) throws SQLException {
        ContentElement<?> result = null;

        ContentElement<?> cachedElement = queryByIdFromCache(id, elementType);
        if (cachedElement != null) {
            result = cachedElement;
        } else {
            switch (elementType) {
                case "Article":
                    // Each DAO query runs while holding that subclass's DATABASE_LOCK, so it does
                    // not interleave with other database work guarded by the same lock.
                    synchronized (Article.DATABASE_LOCK) {
                        result = Article.getDao().queryForId(id);
                    }
                    break;
                case "Collection":
                    synchronized (Collection.DATABASE_LOCK) {
                        result = Collection.getDao().queryForId(id);
                    }
                    break;
                case "Banner":
                    synchronized (Banner.DATABASE_LOCK) {
                        result = Banner.getDao().queryForId(id);
                    }
                    break;
                case "DynamicBanner":
                    synchronized (DynamicBanner.DATABASE_LOCK) {
                        result = DynamicBanner.getDao().queryForId(id);
                    }
                    break;
                case "FilteredCollection":
                    // A filtered collection is not queried from a DAO here. Its parent Collection
                    // id is derived from the filtered id and the parent is loaded through
                    // Entity.queryForId. The parent then returns an existing or new filtered
                    // collection, and a missing parent leaves the result null.
                    Entity parent = Entity.queryForId(Collection.getCollectionIdFromFilteredCollectionId(id), "Collection");
                    if (parent != null) {
                        result = ((Collection) parent).getOrCreateFilteredCollection(id);
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Cache-only counterpart of queryById with the same type names; it returns null when the cache
     * holds nothing for the id. For FilteredCollection only the parent Collection is looked up in
     * the cache, and the filtered view comes from that parent.
     */
    private static ContentElement<?> queryByIdFromCache(String id, String elementType) throws SQLException {
        ContentElement<?> result = null;

        switch (elementType) {
            case "Article":
                result = (ContentElement<?>)_modelObjectCache.get(Article.class, id);
                break;
            case "Collection":
                result = (ContentElement<?>)_modelObjectCache.get(Collection.class, id);
                break;
            case "Banner":
                result = (ContentElement<?>)_modelObjectCache.get(Banner.class, id);
                break;
            case "DynamicBanner":
                result = (ContentElement<?>)_modelObjectCache.get(DynamicBanner.class, id);
                break;
            case "FilteredCollection":
                Collection parent = _modelObjectCache.get(Collection.class, Collection.getCollectionIdFromFilteredCollectionId(id));
                if (parent != null) {
                    result = parent.getOrCreateFilteredCollection(id);
                }
                break;
        }

        return result;
    }

    /**
     * No-argument constructor used by ORMLite when loading rows and by
     * ContentElement$$InjectAdapter.get before it injects members; fields keep their defaults
     * until filled.
     */
    ContentElement() {
        // ORMLite constructor
    }

    /**
     * Copies a descriptor into the fields after Entity handles its own part. Unlike updateWith,
     * null descriptor values are stored as they are.
     */
    protected ContentElement(ContentDescriptor desc) {
        super(desc);

        _title                  = desc.title;
        _shortTitle             = desc.shortTitle;
        _abstract               = desc.longAbstract;
        _shortAbstract          = desc.shortAbstract;
        _category               = desc.category;
        _department             = desc.department;

        _author                 = desc.author;
        _authorUrl              = desc.authorUrl;
        _isAd                   = PrimitiveUtils.safeAssign(desc.isAd);
        // Product ids are stored as one comma-joined string, e.g. ["p1", "p2"] becomes "p1,p2".
        // getProductIds splits it back, so an id containing a comma would come back as two ids.
        _productIds             = (desc.productIds != null) ? Joiner.on(',').join(desc.productIds) : null;
        _importance             = desc.importance;
        _advertiser             = desc.advertiser;
        _keywords               = desc.keywords;
        _url                    = desc.url;
        _availabilityDate       = desc.availabilityDate;

        _socialSharingUrl       = desc.socialShareUrl;

        // Only the thumbnail and socialSharing link keys are read, each wrapped in a
        // DynamicSizedImageHref; without links both hrefs stay null.
        if (desc.links != null) {
            Map<String, LinkDescriptor> links  = desc.links;
            if (links.containsKey("thumbnail")) {
                _thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
            }
            if (links.containsKey("socialSharing")) {
                _socialSharingImageHref = new DynamicSizedImageHref(links.get("socialSharing"));
            }
        }
    }

    /**
     * Merges a newer ContentDescriptor into this element and returns every change, Entity's
     * included. A null descriptor field leaves the stored field untouched. A non-null field that
     * differs adds a PropertyChange with the old and new values and then overwrites the field.
     * Changes are dispatched once at the end unless suppressChangeSignal is true.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object updateInitiator, EntityDescriptor entityDescriptor, boolean suppressChangeSignal) {
        // Anything other than a ContentDescriptor is rejected before any lock is taken, so no
        // state changes.
        if (!(entityDescriptor instanceof ContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
        }

        ContentDescriptor descriptor = (ContentDescriptor)entityDescriptor;
        _writeLock.lock();

        List<PropertyChange<T>> result;
        // Entity's update runs under the same write lock and gets true for its own suppression
        // flag, so its changes land in result and are dispatched together with this class's. If it
        // throws, the lock is released here because the finally below is not yet active.
        try {
            result = super.updateWith(modificationKey, updateInitiator, entityDescriptor, true);
        } catch (RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }

        try {
            // General fields
            if (descriptor.title != null && !descriptor.title.equals(_title)) {
                result.add(new PropertyChange(this, "title", _title, descriptor.title, null));
                _title = descriptor.title;
            }

            if (descriptor.shortTitle != null && !descriptor.shortTitle.equals(_shortTitle)) {
                result.add(new PropertyChange(this, "shortTitle", _shortTitle, descriptor.shortTitle, null));
                _shortTitle = descriptor.shortTitle;
            }

            if (descriptor.longAbstract != null && !descriptor.longAbstract.equals(_abstract)) {
                result.add(new PropertyChange(this, "abstract", _abstract, descriptor.longAbstract, null));
                _abstract = descriptor.longAbstract;
            }

            if (descriptor.shortAbstract != null && !descriptor.shortAbstract.equals(_shortAbstract)) {
                result.add(new PropertyChange(this, "shortAbstract", _shortAbstract, descriptor.shortAbstract, null));
                _shortAbstract = descriptor.shortAbstract;
            }

            if (descriptor.category != null && !descriptor.category.equals(_category)) {
                result.add(new PropertyChange(this, "category", _category, descriptor.category, null));
                _category = descriptor.category;
            }

            if (descriptor.department != null && !descriptor.department.equals(_department)) {
                result.add(new PropertyChange(this, "department", _department, descriptor.department, null));
                _department = descriptor.department;
            }

            if (descriptor.author != null && !descriptor.author.equals(_author)) {
                result.add(new PropertyChange(this, "author", _author, descriptor.author, null));
                _author = descriptor.author;
            }
            
            if (descriptor.authorUrl != null && !descriptor.authorUrl.equals(_authorUrl)) {
                result.add(new PropertyChange(this, "authorUrl", _authorUrl, descriptor.authorUrl, null));
                _authorUrl = descriptor.authorUrl;
            }

            if (descriptor.advertiser != null && !descriptor.advertiser.equals(_advertiser)) {
                result.add(new PropertyChange(this, "advertiser", _advertiser, descriptor.advertiser, null));
                _advertiser = descriptor.advertiser;
            }

            // descriptor.isAd is a Boolean, checked for null before the comparison unboxes it.
            if (descriptor.isAd != null && _isAd != descriptor.isAd) {
                result.add(new PropertyChange(this, "isAd", _isAd, descriptor.isAd, null));
                _isAd = descriptor.isAd;
            }

            if (descriptor.productIds != null) {
                // Ids are compared in joined form, so ["p1", "p2"] matches a stored "p1,p2" while
                // ["p2", "p1"] counts as a change. The change reports the old and new values as
                // lists.
                String potentialIds = Joiner.on(',').join(descriptor.productIds);
                if (!potentialIds.equals(_productIds)) {
                    result.add(new PropertyChange(this, "productIds", getProductIds(), descriptor.productIds, null));
                    _productIds = potentialIds;
                }
            }

            if (descriptor.keywords != null) {
                // Keyword lists are compared by their string forms, so equal contents in equal
                // order match. With no stored keywords the old form is "null", and any non-null
                // list counts as a change.
                if (!String.valueOf(descriptor.keywords).equals(String.valueOf(getKeywords()))) {
                    result.add(new PropertyChange(this, "keywords", getKeywords(), descriptor.keywords, null));
                    _keywords = descriptor.keywords;
                }
            }

            if (descriptor.importance != null && !descriptor.importance.equals(_importance)) {
                result.add(new PropertyChange(this, "importance", _importance, descriptor.importance, null));
                _importance = descriptor.importance;
            }

            if (descriptor.socialShareUrl != null && !descriptor.socialShareUrl.equals(_socialSharingUrl)) {
                result.add(new PropertyChange(this, "socialSharingUrl", _socialSharingUrl, descriptor.socialShareUrl, null));
                _socialSharingUrl = descriptor.socialShareUrl;
            }

            // The thumbnail is compared with DynamicSizedImageHref.equals against a freshly built
            // href; only the thumbnail key is examined in this method.
            if (descriptor.links != null) {
                Map<String, LinkDescriptor> links = descriptor.links;
                if (links.containsKey("thumbnail")) {
                    DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("thumbnail"));
                    if (!newValue.equals(_thumbnailHref)) {
                        result.add(new PropertyChange(this, "thumbnailHref", _thumbnailHref, newValue, null));
                        _thumbnailHref = newValue;
                    }
                }
            }

            // Any change, including ones from Entity, clears _persisted while the write lock is
            // still held.
            if (!result.isEmpty()) { _persisted.set(false); }
        } finally {
            _writeLock.unlock();
            // Runs after unlocking, so listeners are called without the write lock held; an empty
            // list or a suppressed call dispatches nothing.
            if (!result.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(result);
            }
        }

        return result;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return null;
    }

    @Override
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    @Override
    protected Object getDatabaseLock() {
        // ContentElement supplies no lock of its own: this logs an error under the DATABASE
        // category and returns null.
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
        return null;
    }

	/**
	 * Each getter reads its field while holding _readLock, the read side of the lock updateWith
	 * holds for writing, and returns the stored value itself.
	 */
	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortTitle() {
		_readLock.lock();
		try {
			return _shortTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAbstract() {
		_readLock.lock();
		try {
			return _abstract;
		} finally {
			_readLock.unlock();
		}
	}

    public String getShortAbstract() {
        _readLock.lock();
        try {
            return _shortAbstract;
        } finally {
            _readLock.unlock();
        }
    }

	public String getCategory() {
		_readLock.lock();
		try {
			return _category;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getDepartment() {
		_readLock.lock();
		try {
			return _department;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getAuthorUrl() {
		_readLock.lock();
		try {
			return _authorUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAdvertiser() {
		_readLock.lock();
		try {
			return _advertiser;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAd() {
		_readLock.lock();
		try {
			return _isAd;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicThumbnailHref() {
		_readLock.lock();
		try {
			return _thumbnailHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSocialSharingUrl() {
		_readLock.lock();
		try {
			return _socialSharingUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
		_readLock.lock();
		try {
			return _socialSharingImageHref;
		} finally {
			_readLock.unlock();
		}
	}
	
    /**
     * Returns the stored list itself, not a copy, and returns null when no keywords were set.
     */
    public List<String> getKeywords() {
		_readLock.lock();
		try {
			return _keywords;
		} finally {
			_readLock.unlock();
		}
	}
    
    public String getUrl() {
		_readLock.lock();
		try {
			return _url;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Builds a new mutable list on each call by splitting the stored string at commas. "p1,p2"
	 * gives ["p1", "p2"], null gives an empty list, and an empty stored string gives one empty id.
	 */
	public List<String> getProductIds() {
		_readLock.lock();
		try {
			if (_productIds != null) {
				return Lists.newArrayList(Splitter.on(',').split(_productIds));
			} else {
				return new ArrayList<>();
			}
		} finally {
			_readLock.unlock();
		}
	}

	public String getImportance() {
		_readLock.lock();
		try {
			return _importance;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getAvailabilityDate() {
		_readLock.lock();
		try {
			return _availabilityDate;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isEntitled() {
		return isEntitled(false);
	}

    /**
     * Returns true only when the entitlement service finds an entitlement for this element's
     * product ids and that entitlement reports isEntitlement(); if none is found the answer is
     * false. isEntitled() passes false for acceptExpiredEntitlements.
     */
    public boolean isEntitled(boolean acceptExpiredEntitlements) {
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), acceptExpiredEntitlements);
        return ((entitlement != null) && (entitlement.isEntitlement()));
    }

    /**
     * A weaker check than isEntitled: any entitlement the service finds for the product ids
     * counts, without consulting isEntitlement().
     */
    public boolean hasEntitlement() {
        return (_entitlementService.getExistingEntitlement(getProductIds()) != null);
    }

	/**
	 * Returns the running state-changing operation when it is already a
	 * RefreshEntitlementsOperation, so repeated calls share one operation. Otherwise it creates
	 * one through _operationFactory and starts it on _executor. Holding _refreshEntitlementsLock
	 * keeps two concurrent callers from each doing the check and the creation at once.
	 */
	public RefreshEntitlementsOperation refreshEntitlements() {
		synchronized (_refreshEntitlementsLock) {
			Operation op = getCurrentStateChangingOperation();

			RefreshEntitlementsOperation result;
			if (op instanceof RefreshEntitlementsOperation) {
				result = (RefreshEntitlementsOperation)op;
			} else {
				op = _operationFactory.createRefreshEntitlementsOperation(this);
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException d) {
					DpsLog.e(DpsLogCategory.OPERATIONS, d, "Unexpected DoubleStartException");
				}
				result = (RefreshEntitlementsOperation)op;
			}

			return result;
		}
	}

	/**
	 * Unlike refreshEntitlements, this searches all current operations, not just the
	 * state-changing one, and returns the first RefreshOffersOperation found. Only when none
	 * exists is a new one created and started.
	 */
	public RefreshOffersOperation refreshOffers() {
		synchronized (_refreshOffersLock) {
			Map<String, Operation<?>> operations = getCurrentOperations();
			for (Operation<?> op : operations.values()) {
				if (op instanceof RefreshOffersOperation) {
					return (RefreshOffersOperation)op;
				}
			}
			RefreshOffersOperation result = _operationFactory.createRefreshOffersOperation(this);
			try {
				result.start(_executor);
			} catch (Operation.DoubleStartException d) {
				DpsLog.e(DpsLogCategory.OPERATIONS, d, "Unexpected DoubleStartException");
			}

			return result;
		}
	}

	/**
	 * Returns the running state-changing operation when it is a PurchaseOperation, even if it was
	 * created for a different productId or activity. Otherwise it creates a purchase for these
	 * arguments and starts it on _executor. Because _purchaseLock differs from
	 * _refreshEntitlementsLock, a purchase and an entitlement refresh can be started concurrently.
	 */
	public PurchaseOperation purchase(String productId, DpsActivity dpsActivity) {
		synchronized (_purchaseLock) {
			Operation op = getCurrentStateChangingOperation();

			PurchaseOperation result;
			if (op instanceof PurchaseOperation) {
				result = (PurchaseOperation)op;
			} else {
				op = _operationFactory.createPurchaseOperation(this, productId, dpsActivity);
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException d) {
					DpsLog.e(DpsLogCategory.OPERATIONS, d, "Unexpected DoubleStartException");
				}
				result = (PurchaseOperation)op;
			}

			return result;
		}
	}
}
