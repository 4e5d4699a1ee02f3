/*
 * Persistable publication entity built from a PublicationDescriptor and kept in step with later
 * descriptors. The descriptor constructor copies the title, sharing flag and link hrefs, computes
 * whether search is enabled, and keeps the resolved top-level content descriptor; postConstruct
 * then registers the instance in the DAO's object cache and turns that descriptor into a persisted
 * Collection and CollectionElement through EntityFactory. updateWith compares each descriptor
 * value with the current field under the write lock and records a PropertyChange per difference,
 * while the getters read fields under the read lock.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.PublicationDescriptor;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents a publication
 */
@DatabaseTable
public class Publication extends Entity<Publication> {
    /**
     * Static and injected, so getDao can only succeed after injection has filled it.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and shared by every Publication afterwards.
     */
    static Dao<Publication, String> _dao = null;
    /**
     * One lock object for all publications, handed to the base class through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();
    /**
     * The first call asks the persistence manager for a DAO on the "Publication" table; later
     * calls return the same cached instance.
     */
    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }
        return _dao;
    }

    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Foreign field, so an instance read from the database may hold an element carrying only its
     * id until getTopLevelContent reloads it by that id.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;

    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;

    /**
     * Stays false for instances made by the no-arg constructor, so the first getTopLevelContent
     * call reloads the element from the database.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Not a database column: only the descriptor constructor sets it, and postConstruct and
     * isSimilar read it.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    @DatabaseField(columnName = "logo")
    private String _logoHref;

    @DatabaseField(columnName = "pushEndpointHref")
    private String _pushEndpointHref;

    @DatabaseField(columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    /**
     * No-arg constructor used when ORMLite builds instances from rows; these skip all descriptor
     * parsing.
     */
    Publication() { }

    public Publication(PublicationDescriptor desc)
    {
        super(desc);

        _title = desc.title;
        // The descriptor holds a nullable Boolean, which safeAssign turns into a value for the
        // primitive field.
        _isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

        // Marked loaded up front because postConstruct builds the element fresh, so
        // getTopLevelContent must not query the database for it.
        _hasLoadedTopLevelContent.set(true);

        // With no links map, all four hrefs stay null.
        if(desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }

            if(links.containsKey("logo")) {
                _logoHref = desc.links.get("logo").href;
            }

            if(links.containsKey("search")) {
                _searchHref = desc.links.get("search").href;
            }

            if(links.containsKey("registerDeviceForPushNotifications")) {
                _pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
        }

        _isSearchEnabled = getIsSearchEnabledFromDesc(desc);

        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
        // A missing top-level content is logged only for non-shell descriptors; a found descriptor
        // is stamped with this publication's id.
        if(_topLevelContentDescriptor == null) {
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        }
        else {
            _topLevelContentDescriptor.publicationId = getId();
        }
    }

    /**
     * Depends on the descriptor kept by the constructor; for database-loaded instances it only
     * does the cache registration.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        try {
            @SuppressWarnings("unchecked")
            ModelObjectCache cache = (ModelObjectCache)getDao().getObjectCache();
            // Puts this exact instance into the DAO's object cache under its id, so lookups by
            // that id find it.
            cache.silentPut(Publication.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }

        // The collection is persisted before the element that points to it; a SQLException is
        // logged, not rethrown.
        if(_topLevelContentDescriptor != null)
        {
            Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
            try {
                collection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public String getType() {
        return "Publication";
    }

    /**
     * Throws IllegalArgumentException for any descriptor that is not a PublicationDescriptor,
     * before the lock is taken.
     */
    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey modificationKey, Object sourceObject,
                                                        EntityDescriptor desc, boolean suppressPropertyChangeSignal) {
        if (!(desc instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }
        PublicationDescriptor publicationDescriptor = (PublicationDescriptor)desc;
        List<PropertyChange<Publication>> changes;

        // super.updateWith receives true for suppressPropertyChangeSignal and returns the list
        // this method extends; if it throws, the lock is released by hand because the try/finally
        // below has not started.
        _writeLock.lock();
        try {
            changes = super.updateWith(modificationKey, sourceObject, desc, true);
        } catch (RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }
        try {
            // A null value in the descriptor leaves the field alone; for example, a title of "A"
            // against a current "B" records a B to A change and stores "A".
            if(publicationDescriptor.title != null) {
                if(!publicationDescriptor.title.equals(_title)) {
                    changes.add(new PropertyChange<Publication>(this, "title", _title, publicationDescriptor.title, sourceObject));
                    _title = publicationDescriptor.title;
                }
            }

            if(publicationDescriptor.socialSharingEnabled != null) {
                // The primitive field is boxed for equals, so an equal Boolean value records no
                // change.
                if(!publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                    changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, publicationDescriptor.socialSharingEnabled, sourceObject));
                    _isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
                }
            }

            if(publicationDescriptor.links != null) {
                Map<String, LinkDescriptor> links = publicationDescriptor.links;
                if(links.containsKey("getEntity")) {
                    String newGetEntityHref = publicationDescriptor.links.get("getEntity").href;
                    if(!newGetEntityHref.equals(_getEntityHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, newGetEntityHref, sourceObject));
                        _getEntityHref = newGetEntityHref;
                    }

                    if (links.containsKey("search")) {
                        String newSearchHref = publicationDescriptor.links.get("search").href;
                        if (!newSearchHref.equals(_searchHref)) {
                            changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, newSearchHref, sourceObject));
                            _searchHref = newSearchHref;
                        }
                    }

                    if (links.containsKey("registerDeviceForPushNotifications")) {
                        String newPushHref = publicationDescriptor.links.get(
                                "registerDeviceForPushNotifications").href;
                        if (!newPushHref.equals(_pushEndpointHref)) {
                            changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref, newPushHref, sourceObject));
                            _pushEndpointHref = newPushHref;
                        }
                    }

                }
            }

            // Recomputed on every update, so a change in the enabled flags, the mode-specific flag
            // or the search link can flip it.
            boolean isSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
            if(isSearchEnabled != _isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, isSearchEnabled, sourceObject));
                _isSearchEnabled = isSearchEnabled;
            }

            // A missing top-level content is logged here without the shell check the constructor
            // applies.
            ContentDescriptor newTopLevelContentDescriptor = getTopLevelContentDescriptor(publicationDescriptor);
            if(newTopLevelContentDescriptor == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }

            // If the descriptor has no top-level content, the current element is kept after the
            // error is logged.
            if(newTopLevelContentDescriptor != null && (getTopLevelContent() == null || !newTopLevelContentDescriptor.entityId.equals(getTopLevelContent().getContentElement().getEntityId()))) {
                CollectionElement oldTopLevelContent = getTopLevelContent();
                Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) newTopLevelContentDescriptor);
                _topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
                try {
                    collection.persist();
                    _topLevelContent.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevelContent, _topLevelContent, sourceObject));
            }

            // Despite its name, this holds the descriptor's new logo href; null means the logo is
            // left unchanged.
            String oldLogoHref = getLogoHrefFromDesc((PublicationDescriptor) desc);
            if (oldLogoHref != null) {
                if(!oldLogoHref.equals(_logoHref)) {
                    changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, oldLogoHref, sourceObject));
                    _logoHref = oldLogoHref;
                }
            }

            // Any recorded change, including those from super.updateWith, clears the inherited
            // _persisted flag.
            if(!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        return changes;
    }

    /**
     * True only when searchEnabled, the mode flag (searchPreflightEnabled in preflight, otherwise
     * searchProductionEnabled) and a search link are all present; for example, in production with
     * both flags true but no search link the result is false.
     */
    private boolean getIsSearchEnabledFromDesc(PublicationDescriptor publicationDescriptor) {
        boolean result = true;
        String searchHref = getSeachHrefFromDesc(publicationDescriptor);

        if(MainApplication.isPreflight()) {
            if(!PrimitiveUtils.safeAssign(publicationDescriptor.searchEnabled)
                    || !PrimitiveUtils.safeAssign(publicationDescriptor.searchPreflightEnabled)
                    || searchHref == null) {
                result = false;
            }
        }
        else {
            if(!PrimitiveUtils.safeAssign(publicationDescriptor.searchEnabled)
                    || !PrimitiveUtils.safeAssign(publicationDescriptor.searchProductionEnabled)
                    || searchHref == null) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the "search" link href, or null when there are no links or no such key.
     */
    private String getSeachHrefFromDesc(PublicationDescriptor publicationDescriptor) {
        String searchHref = null;
        if(publicationDescriptor.links != null && publicationDescriptor.links.containsKey("search")) {
            searchHref = publicationDescriptor.links.get("search").href;
        }
        return searchHref;
    }

    /**
     * Returns the push registration href, or null; isSimilar uses it.
     */
    private String getPushEndpointHrefFromDesc(PublicationDescriptor publicationDescriptor) {
        String result = null;
        if((publicationDescriptor.links != null) && publicationDescriptor.links.containsKey("registerDeviceForPushNotifications")) {
            result = publicationDescriptor.links.get("registerDeviceForPushNotifications").href;
        }
        return result;
    }

    /**
     * Parsing is handed to the injected parser, which builds a PublicationDescriptor.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonInputStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parsePublication(jsonInputStream);
    }

    /**
     * Each getter reads its field under the shared read lock, so it never sees a value midway
     * through updateWith.
     */
    public String getGetEntityHref() {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSearchEnabled() {
        _readLock.lock();
        try {
            return _isSearchEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled() {
        _readLock.lock();
        try {
            return _isSocialSharingEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Loads the top level content from the database on first access, if it was not loaded yet.
     */
    public CollectionElement getTopLevelContent()
    {
        // getAndSet lets only the first caller reload; if the query fails the error is logged, the
        // previous object stays, and no later call retries because the flag is already true.
        if(!_hasLoadedTopLevelContent.getAndSet(true)) {
            if(_topLevelContent != null) {
                try {
                    _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _topLevelContent;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getLogoHref() {
        _readLock.lock();
        try {
            return _logoHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSearchHref() {
        _readLock.lock();
        try {
            return _searchHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPushEndpointHref() {
        _readLock.lock();
        try {
            return _pushEndpointHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Both hooks feed the base class the shared static DAO and the class-wide lock.
     */
    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Returns true whenever the base class finds the descriptors similar; otherwise compares logo,
     * top-level selfHref, search-enabled state, search href and push href, and the cast requires a
     * PublicationDescriptor.
     */
    @Override
    public boolean isSimilar(EntityDescriptor other)
    {
        if(!super.isSimilar(other)) {
            PublicationDescriptor otherPub = (PublicationDescriptor)other;
            CollectionDescriptor otherTopLevelContentDescriptor = getTopLevelContentDescriptor(otherPub);

            // For a database-loaded instance _topLevelContentDescriptor is null, so the selfHref
            // term holds only when the other descriptor also resolves to no top-level content.
            return Objects.equal(getLogoHref(), getLogoHrefFromDesc(otherPub)) &&
                    Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref, otherTopLevelContentDescriptor == null ? null : otherTopLevelContentDescriptor.selfHref) &&
                    Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(otherPub)) &&
                    Objects.equal(getSearchHref(), getSeachHrefFromDesc(otherPub)) &&
                    Objects.equal(getPushEndpointHref(), getPushEndpointHrefFromDesc(otherPub));
        }
        else {
            return true;
        }
    }

    /**
     * Resolution order: browse-page links (generic, tablet on tablets, phone) win over embedded
     * topLevelContent entries in the same order; returns null if none match. desc.links may be
     * null; desc.topLevelContent must be non-null.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        if (desc.links != null && desc.links.containsKey("topLevelContentBrowsePage")) {
            LinkDescriptor tlcLink = desc.links.get("topLevelContentBrowsePage");
            return linkToCollectionDesc(tlcLink);
        }
        // On a phone, a descriptor whose only browse-page link is topLevelTabletContentBrowsePage
        // skips that link and falls through to the embedded entries.
        if (MainApplication.isTablet() && desc.links != null && desc.links.containsKey("topLevelTabletContentBrowsePage")) {
            LinkDescriptor tlcLink = desc.links.get("topLevelTabletContentBrowsePage");
            return linkToCollectionDesc(tlcLink);
        }
        if (desc.links != null && desc.links.containsKey("topLevelPhoneContentBrowsePage")) {
            LinkDescriptor tlcLink = desc.links.get("topLevelPhoneContentBrowsePage");
            return linkToCollectionDesc(tlcLink);
        }
        if (desc.topLevelContent.containsKey("topLevelContent")) {
            return desc.topLevelContent.get("topLevelContent");
        }
        if (MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent")) {
            return desc.topLevelContent.get("topLevelTabletContent");
        }
        if (desc.topLevelContent.containsKey("topLevelPhoneContent")) {
            return desc.topLevelContent.get("topLevelPhoneContent");
        }
        return null;
    }

    /**
     * Builds a shell descriptor from a link: the "self" and "latestVersion" keys share one
     * LinkDescriptor, and a missing entityId or entityName in otherData yields null.
     */
    private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
        CollectionDescriptor cDesc = new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId = (String) tlcLink.otherData.get("entityId");
        cDesc.name = (String) tlcLink.otherData.get("entityName");
        Map<String,LinkDescriptor> links = new HashMap<String,LinkDescriptor>();
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;
        links.put("self", linkDesc);
        links.put("latestVersion", linkDesc);
        cDesc.links = links;
        cDesc.isShell = true;
        return cDesc;
    }

    /**
     * Returns the "logo" link href, or null when links are absent or lack that key.
     */
    private String getLogoHrefFromDesc(PublicationDescriptor descriptor) {
        String oldLogoHref = null;

        if((descriptor.links != null) && descriptor.links.containsKey("logo")) {
            LinkDescriptor logoLink = descriptor.links.get("logo");
            oldLogoHref = logoLink.href;
        }

        return oldLogoHref;
    }
}
