package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.download.ManifestJsonParseOperation;
import br.com.galvidor.shelf.extra.signal.ChangeSignalMessage;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * A class that forms the base for all elements that are downloadable.
 *
 * @param <T>
 *            The type parameter used to make the class generic.
 */
public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable {
    /**
     * Each value except NOTHING is a distinct bit in _downloadFlags, so several parts can be
     * recorded at once. NOTHING is 0 and means that no bit is set.
     */
    public static enum DownloadPart {
        NOTHING(0x000),
        DOWNLOAD_INITIATED(0x001),
        MANIFEST_XML(0x002),
        ARTICLE_AND_OVERLAYS_XML(0x004),
        PRE_DOWNLOADED_ASSETS(0x008),
        PURGE_IN_PROGRESS(0x010),
        SHARED_RESOURCE_OBJECTS(0x020)
        ;

        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    @Inject
    SignalFactory _signalFactory;

    /***
     * The absolute path to the temporary root directory where we can store files
     * for the download that may be deleted if we run out of space on the
     * device.
     */
    @DatabaseField(columnName = "tempRoot", dataType=DataType.SERIALIZABLE)
    protected File _tempRoot;

    /**
     * The absolute path to the root directory for the download.
     */
    @DatabaseField(columnName = "localRoot", dataType=DataType.SERIALIZABLE)
    protected File _root;

    /**
     * href to the downloadable content.
     */
    @DatabaseField(columnName = "contentHref")
    protected String _contentHref = null;

    /**
     * href to the download manifest.
     */
    @DatabaseField(columnName = "manifestHref")
    protected String _manifestHref = null;

    /**
     * Bitmask of DownloadPart masks, stored as a single int column. It starts at 0, with no parts
     * recorded.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    @DatabaseField(columnName = "isTrustedContent")
    protected boolean _isTrustedContent = false;

    /**
     * This is not a database column. It holds data only after setSharedResources has run.
     */
    protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<DynamicContentSharedResource>();

    protected DynamicContentManifestDescriptor _manifest = null;
    private ManifestJsonDescriptor _manifestJson = null;

    private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /**
     * Once one of these flags is set, the matching getter returns the stored path without filling
     * in a default again.
     */
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    protected final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);
    /**
     * This is created in postConstruct rather than in the constructor, so it is null until
     * postConstruct has run.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    private final Object _operationLock = new Object();

    /**
     * A random UUID used to identify this object on local storage. Used when
     * naming resources or file system locations.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * Access state of the content; {@link AccessState#FREE FREE} for sideloaded content.
     */
    @DatabaseField(columnName = "accessState")
    protected AccessState _accessState;

    @DatabaseField(columnName = "adType")
    protected String _adType;

    @DatabaseField(columnName = "adCategory")
    protected String _adCategory;

    /**
     * Constructor used by ORMLite
     */
    DynamicContent() {}

    /**
     * Creates a new DynamicContent object based on the provided descriptor.
     *
     * @param dynamicContentDescriptor
     *            Descriptor the content is created from.
     */
    public DynamicContent(final DynamicContentDescriptor dynamicContentDescriptor) {
        super(dynamicContentDescriptor);

        // Names this object's root and temp directories, so each new instance gets its own
        // directories.
        _localStorageId = UUID.randomUUID().toString();

        // Setting every mask makes the flags 0x03F. That includes PURGE_IN_PROGRESS and
        // DOWNLOAD_INITIATED, so any isDownloaded query returns true.
        if(isSideloaded()) {
            // If we're sideloading all pieces of the content are already on the device. This is more a marker
            // so we know that it's the condition.
            for (final DownloadPart mask : DownloadPart.values()) {
                _downloadFlags |= mask.mask;
            }

            _accessState = AccessState.FREE;
        }

        _root = dynamicContentDescriptor.root;
        _adType = dynamicContentDescriptor.adType;
        _adCategory = dynamicContentDescriptor.adCategory;

        _isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);


        // Links may be absent. Only the "contentUrl" key is used; other keys are ignored, and the
        // manifest href is not set here.
        if(dynamicContentDescriptor.links != null) {
            final Map<String, LinkDescriptor> linkMap = dynamicContentDescriptor.links;

            if (linkMap.containsKey("contentUrl")) {
                _contentHref = linkMap.get("contentUrl").href;
            }
        }
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // _signalFactory is an injected field, so it is not available yet inside the constructors.
        _namedAnchorChangedSignal = _signalFactory.createSignal();
    }

    /**
     * Checks if all parts in parts are downloaded.
     *
     * @param parts Parts that are queried.
     *
     * @return true if all queried parts are downloaded, false otherwise.
     */
    public boolean isDownloaded(final DownloadPart... parts) {
        // Every listed part other than NOTHING must have its bit set, and the first missing bit
        // returns false. NOTHING returns false when any flag is set.
        _readLock.lock();

        try {
            // An empty call is rejected rather than reported as downloaded.
            if(parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            for (final DownloadPart part : parts) {
                switch(part) {
                    case NOTHING:
                        if(_downloadFlags != 0) {
                            return false;
                        }
                    break;

                    case DOWNLOAD_INITIATED:
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                    case PURGE_IN_PROGRESS:
                        if((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                    break;

                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }

            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Used to set the download status of the object.
     *
     * @param modificationKey
     *            Key used to ensure the properties of this object are modified
     *            in a thread safe way.
     * @param caller
     *            Optional source of change, used when fired change is set.
     * @param parts
     *            Parts to mark as downloaded.
     */
    public void setDownloaded(final ModificationKey modificationKey, final Object caller, final DownloadPart... parts) {
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try {
            // Kept so that the object is only marked unpersisted when the mask really changes.
            final int preUpdate = _downloadFlags;

            for(final DownloadPart part : parts) {
                switch(part) {
                    // These parts replace the whole mask instead of adding a bit. For example,
                    // 0x00B set to PURGE_IN_PROGRESS becomes 0x010. Because they replace, their
                    // position in parts matters: a later reset discards bits set earlier in the
                    // same call.
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = part.mask;
                    break;

                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                        // Completing a part while a purge is recorded clears the purge state
                        // first. For example, 0x010 plus MANIFEST_XML gives 0x002, not 0x012.
                        if((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }

                        _downloadFlags |= part.mask;
                    break;

                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }

            if(preUpdate != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Checks to see if all pre-downloaded assets have been installed.
     *
     * @return True if installed false other wise.
     */
    public boolean isInstalled() {
        _readLock.lock();

        try {
            // Only the PRE_DOWNLOADED_ASSETS bit is checked; the other parts are ignored.
            return (_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return The transient File used temporarily to store data.
     */
    public File getTempRoot() {
        _readLock.lock();

        try {
            // The read lock lets several readers in at once, but this path can write _tempRoot.
            // The monitor makes sure the default is filled in by one caller.
            synchronized (_haveLoadedTempRoot) {
                // The flag is set before the default is computed. Only the first call on an
                // instance can assign a default; later calls return the stored value.
                if(_haveLoadedTempRoot.getAndSet(true)) {
                    return _tempRoot;
                }

                if (_tempRoot == null) {
                    // getExternalCacheDir can return null, and in that case the internal cache
                    // directory is used.
                    File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                    if (cacheDir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        cacheDir = MainApplication.getAppContext().getCacheDir();
                    }

                    // For example, the result is <cacheDir>/<localStorageId>.
                    _tempRoot = new File(cacheDir, getLocalStorageId());
                    // The derived path has to be written back, because _tempRoot is a persisted
                    // column.
                    _persisted.set(false);
                }

                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return The File system instance representation of the dynamic content's
     *         root directory.
     */
    @Override
    public File getRoot() {
        _readLock.lock();

        try {
            synchronized (_haveLoadedRoot) {
                if(_haveLoadedRoot.getAndSet(true)) {
                    return _root;
                }

                if (_root == null) {
                    File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                    if (externalFilesDir == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                        externalFilesDir = MainApplication.getAppContext().getFilesDir();
                    }
                    _root = new File(externalFilesDir, getLocalStorageId());
                    // The derived root is a persisted column, so it must be saved again.
                    _persisted.set(false);
                }

                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the _contentHref
     */
    public String getContentHref() {
        _readLock.lock();

        try {
            return _contentHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the url to the dynamic content's manifest
     */
    public String getManifestHref() {
        _readLock.lock();

        try {
            return _manifestHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @see DynamicContent#_localStorageId
     *
     * @return A random UUID used to identify this object on local
     *         storage. Used when naming resources or file system locations.
     */
    @Override
    public String getLocalStorageId() {
        _readLock.lock();

        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdType() {
        _readLock.lock();

        try {
            return _adType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdCategory() {
        _readLock.lock();

        try {
            return _adCategory;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public List<PropertyChange<T>> updateWith(final ModificationKey modificationKey,
    		final Object caller,
    		final EntityDescriptor descriptor,
    		final boolean suppressChangeSignal) {

        // Only a DynamicContentDescriptor carries the links and trust fields read below.
        if(!(descriptor instanceof DynamicContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
        }

        final DynamicContentDescriptor desc = (DynamicContentDescriptor)descriptor;

        _writeLock.lock();
        // The super call suppresses its own signal, so that its changes and this class's changes
        // go out in one dispatch at the end.
        final List<PropertyChange<T>> changes;
        try {
            changes = super.updateWith(modificationKey, caller, desc, true);
        } catch (final RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }

        try {
            // Subclass values are captured before any field changes so that getCalculatedChanges
            // can compare them afterwards.
            final Queue<Object> preUpdatePropVals = getCalculatedPropertyValues();

            if(desc.links != null) {
                final Map<String, LinkDescriptor> linkMap = desc.links;

                if (linkMap.containsKey("contentUrl")) {
                    final String newContentHref = desc.links.get("contentUrl").href;

                    // A change is recorded only when the href actually differs.
                    if (!newContentHref.equals(_contentHref)) {
                        changes.add(new PropertyChange<T>((T) this, "contentHref",
                                _contentHref, newContentHref, caller));
                        _contentHref = newContentHref;
                    }
                }
            }

            // A null isTrustedContent means the value was not provided, and the current value is
            // kept.
            if(desc.isTrustedContent != null && _isTrustedContent != desc.isTrustedContent) {
                changes.add(new PropertyChange<T>((T) this, "isTrustedContent",
                        _isTrustedContent, desc.isTrustedContent, caller));
                _isTrustedContent = PrimitiveUtils.safeAssign(desc.isTrustedContent);
            }

            changes.addAll(getCalculatedChanges(preUpdatePropVals, caller));

            if(!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // The signal is dispatched only after the write lock has been released, so listeners
            // run without it held.
            if (!changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }

        return changes;
    }

    /**
     * This is a hook for subclasses. The queue must hold values in the order that
     * getCalculatedChanges consumes them. The base class records nothing.
     */
    protected Queue<Object> getCalculatedPropertyValues() {
    	return new LinkedList<Object>();
    }

    protected List<PropertyChange<T>> getCalculatedChanges(final Queue<Object> prevPropValues, final Object caller) {
    	return new ArrayList<PropertyChange<T>>();
    }

    /**
     * Sets the manifest.
     *
     * @param key
     *            Key used to ensure the properties of this object are modified
     *            in a thread safe way.
     * @param caller
     *            Optional source of change, used when fired change is set.
     * @param manifest
     *            The object model of the manifest.
     * @see DynamicContentManifestDescriptor
     */
    public void setManifest(final ModificationKey key, final Object caller, final DynamicContentManifestDescriptor manifest) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        _writeLock.lock();

        try {
            // This compares identity, so passing a new but equal descriptor still counts as a
            // change. The manifest is not a column, so _persisted is left unchanged.
            if(manifest != _manifest) {
                changes.add(new PropertyChange<T>((T)this, "manifest", _manifest, manifest, caller));
                _manifest = manifest;
            }
        } finally {
            _writeLock.unlock();
        }

        if(!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * @return the manifest
     * @see DynamicContentManifestDescriptor
     */
    public DynamicContentManifestDescriptor getManifest() {
        _readLock.lock();

        try {
            return _manifest;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Checks if the object has been parsed or not.
     *
     * @return true if the manifest field is set, false otherwise.
     */
    public boolean isParsed() {
        _readLock.lock();

        try {
            return (_manifest != null);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Unlike the other setters, this needs no ModificationKey and sends no signal.
     */
    public void setManifestJson(final ManifestJsonDescriptor manifestJson) {
        _writeLock.lock();

        try {
            _manifestJson = manifestJson;
        } finally {
            _writeLock.unlock();
        }
    }

    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();

        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Replaces the shared resources and marks them as loaded.
     */
    public void setSharedResources(final ModificationKey key, final List<DynamicContentSharedResource> resources) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try {
            // The contents are replaced, but the list instance stays the same because the field is
            // final.
            _sharedResources.clear();
            _sharedResources.addAll(resources);
            _haveLoadedSharedResources.set(true);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns list of SharedResources that are allowed to be shared at this level.
     * Must be overridden by subclasses.
     */
    public List<DynamicContentSharedResource> getSharedResources() {
        // Subclasses decide which resources are shared at their own level.
        throw new IllegalStateException("Method must be overridden by subclass.");
    }

    /**
     * Checks if the content is trusted.
     *
     * @return true if the document is trusted, false otherwise.
     */
    public boolean isTrusted() {
        _readLock.lock();

        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the named anchor change signal
     */
    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }

    public AccessState getAccessState(){
        _readLock.lock();
        try {
            return _accessState;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * This takes no read or write lock, and the signal fires even when the new anchor equals the
     * old one.
     */
    public void setNamedAnchor(final String namedAnchor) {
        final String oldValue = _namedAnchor.getAndSet(namedAnchor);
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldValue, namedAnchor, this));
    }

    /**
     * Consumes the anchor: the first call returns it and every later call returns null until it is
     * set again.
     */
    public String getAndResetNamedAnchor() {
        return _namedAnchor.getAndSet(null);
    }

    /**
     * Returns the current manifest JSON parse operation, or creates a new one.
     * @return the parse operation
     */
    public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation() {
            // The lock runs the lookup and the creation as one step on this instance. Any existing
            // ManifestJsonParseOperation among the current operations is reused.
            synchronized (_operationLock) {
                for(final Operation<?> operation : getCurrentOperations().values()) {
                    if(operation instanceof ManifestJsonParseOperation) {
                        return (ManifestJsonParseOperation)operation;
                    }
                }

                return _operationFactory.createManifestJsonParseOperation(this);
            }
    }

    @Override
    public void setLastAccessedTime(final ModificationKey key, final long lastAccessedTime) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try {
            // Writing the same time again leaves the persisted state unchanged.
            if(_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();

        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }
}
