/*
 * Persists a banner card, with a tap action and a link address, in its own ORMLite table on top of
 * ContentElement's shared fields. A banner is built from a BannerDescriptor and registered in its
 * DAO's ModelObjectCache by postConstruct. It is later refreshed by updateWith, which records each
 * changed property as a PropertyChange under _writeLock and dispatches the list after unlocking.
 * The getters read under _readLock.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.BannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A static banner card: an image (the thumbnail) that either does nothing when tapped or opens its
 * url (a web address, or a navto:/goto: link).
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {

    /**
     * parseValue is the string the descriptor carries, matched without regard to case, so
     * "WEBLINK" parses to WEB_LINK.
     */
    public enum TapAction {
        NONE("none"),
        WEB_LINK("webLink");

        public final String parseValue;

        TapAction(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Null or an unknown value gives NONE.
         */
        public static TapAction parse(String value) {
            for (TapAction action : values()) {
                if (action.parseValue.equalsIgnoreCase(value)) {
                    return action;
                }
            }
            // An absent tapAction is expected and not logged; only an unrecognised non-null string
            // is reported.
            if (value != null) {
                DpsLog.w(DpsLogCategory.PARSING, "Found invalid tapAction value on Banner: %s", value);
            }
            return NONE;
        }

        @Override
        public String toString() {
            // Gives the parse string rather than the constant name, for example webLink for
            // WEB_LINK.
            return parseValue;
        }
    }

    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and reused afterwards; _persistenceManager must already be
     * injected by then.
     */
    static Dao<Banner, String> _dao = null;
    /**
     * Shared lock for database work on banners; getDatabaseLock hands it to the base class.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<Banner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Banner.class, "Banner");
        }
        return _dao;
    }

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "tapAction")
    private TapAction _tapAction = TapAction.NONE;

    @DatabaseField(columnName = "webLinkUrl")
    private String _webLinkUrl = null;

    Banner() {
        // For use with Dagger and ORMLite
    }

    public Banner(BannerDescriptor desc) {
        super(desc);
        // A descriptor without tapAction gives NONE.
        _tapAction = TapAction.parse(desc.tapAction);
        _webLinkUrl = desc.url;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // The cast needs the DAO's object cache to be a ModelObjectCache; a DAO failure is only
        // logged, and the banner is then not in the cache.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "Banner";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Relies on the injected parser, so injection must have run on this instance.
        return _entityParser.parseBanner(json);
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof BannerDescriptor)) {
            throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
        }
        BannerDescriptor bannerDescriptor = (BannerDescriptor) desc;

        // The write lock covers both the base update and the banner fields. Passing true asks the
        // base not to signal, so one combined list is dispatched below.
        _writeLock.lock();
        List<PropertyChange<Banner>> changes;
        try {
            changes = super.updateWith(key, caller, desc, true);
        } catch (RuntimeException e) {
            // The finally below is not entered yet, so the lock must be released here before
            // rethrowing.
            _writeLock.unlock();
            throw e;
        }
        try {
            // A null field in the descriptor means unchanged, so a partial descriptor leaves
            // tapAction and the link as they are.
            if (bannerDescriptor.tapAction != null) {
                TapAction newTapAction = TapAction.parse(bannerDescriptor.tapAction);
                if (newTapAction != _tapAction) {
                    changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, newTapAction, caller));
                    _tapAction = newTapAction;
                }
            }

            if (bannerDescriptor.url != null && !bannerDescriptor.url.equals(_webLinkUrl)) {
                changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, bannerDescriptor.url, caller));
                _webLinkUrl = bannerDescriptor.url;
            }

            if (!changes.isEmpty()) {
                // Runs for any change, base fields included, because changes also holds the
                // entries the base update returned.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // Dispatched after unlocking, so listeners run without the write lock held. An empty
            // list or suppressChangeSignal sends nothing.
            if (!changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    public TapAction getTapAction() {
        _readLock.lock();
        try {
            return _tapAction;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The address a WEB_LINK banner opens (the descriptor's url).
     */
    public String getWebLinkUrl() {
        _readLock.lock();
        try {
            return _webLinkUrl;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A shell banner (known only by name) has nothing to show yet.
     */
    public boolean isFunctional() {
        return !isShell();
    }

    @Override
    public String toString() {
        return "[Banner " + getId() + " -- " + hashCode() + "]";
    }
}
