/*
 * Registration methods keep non-persistent blockers in an in-memory map and persistent ones as
 * string sets in shared preferences, each under the manager's monitor. Releasing a blocker,
 * releasing a purge operation blocker or remeasuring a purgeable calls schedulePurgeCheck, which
 * keeps at most one purgeIfNeeded run pending on the background executor. purgeIfNeeded collects
 * candidates under the lock, measures unknown sizes outside it, then starts purge operations
 * oldest first. Each operation's removed signal reaches _purgeDoneHandler, which clears the
 * purging mark and either forgets the size or resets it to null.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import android.content.SharedPreferences;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decides when downloaded files are purged. Anything that needs a purgeable's files (a view
 * showing it, an operation reading or writing it, a pinned collection) registers itself as a
 * purge blocker. Persistent blockers (pins) are stored and survive restarts; the others live in
 * memory. Once the unblocked purgeables known to this manager take more than
 * UNBLOCKED_BYTES_LIMIT on disk, the least recently accessed of them are purged until they fit.
 */
@Singleton
public class PurgeManager
{
    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes; only the total of unblocked, not-purging candidates
     * is compared with it, so blocked content never counts.
     */
    private static final long UNBLOCKED_BYTES_LIMIT = 256L * 1024 * 1024;
    /**
     * Name of the preferences store that holds the persistent blocker ids; renaming it would drop
     * every stored pin.
     */
    private static final String PREFERENCES_NAME = "PurgeBlockers";

    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    // All guarded by this.
    private final Map<Purgeable, Set<Object>> _blockers = new HashMap<Purgeable, Set<Object>>();
    /**
     * Every purgeable seen since start, with its size on disk or null while not measured.
     */
    private final Map<Purgeable, Long> _sizes = new HashMap<Purgeable, Long>();
    /**
     * Purgeables whose purge operation was started and has not ended; they are left out of
     * candidates so no purgeable gets a second purge.
     */
    private final Set<Purgeable> _purging = new HashSet<Purgeable>();
    /**
     * Any entry here makes purgeIfNeeded return before starting an operation, both at collection
     * and before each start.
     */
    private final Set<Object> _purgeOperationBlockers = new HashSet<Object>();
    /**
     * Set by schedulePurgeCheck and cleared when purgeIfNeeded begins, so many requests collapse
     * into one executor task.
     */
    private boolean _isPurgeCheckScheduled = false;

    /**
     * Only added to AbstractPurgeOperation instances in purgeIfNeeded, which is what makes the
     * cast below hold.
     */
    private final Signal.Handler<Operation<OperationProgress>> _purgeDoneHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            AbstractPurgeOperation purgeOperation = (AbstractPurgeOperation) operation;
            Purgeable purgeable = purgeOperation.getPurgeable();
            synchronized (PurgeManager.this)
            {
                _purging.remove(purgeable);
                // A completed purge drops the entry, so the purgeable is no longer a candidate
                // until it is tracked again; any other end state resets the size to null so the
                // next check measures what is left.
                if (operation.getState() == OperationState.COMPLETED)
                    _sizes.remove(purgeable);
                else
                    _sizes.put(purgeable, null);
            }
            DpsLog.d(DpsLogCategory.FILE_PURGE, "Purge of %s ended %s, %d bytes freed", purgeable.getId(), operation.getState(), purgeOperation.getBytesPurged());
        }
    };

    private final Runnable _purgeCheckRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            purgeIfNeeded();
        }
    };

    @Inject
    public PurgeManager()
    {
    }

    /**
     * No check is scheduled here because adding a blocker can only shrink the candidate set; track
     * makes the purgeable known with an unmeasured size.
     */
    public void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPersistent)
    {
        synchronized (this)
        {
            track(purgeable);
            if (isPersistent)
            {
                addPersistentBlocker(purgeable, blocker);
            }
            else
            {
                // A key exists only while its set has at least one blocker, which isBlocked relies
                // on through containsKey.
                Set<Object> blockers = _blockers.get(purgeable);
                if (blockers == null)
                {
                    blockers = new HashSet<Object>();
                    _blockers.put(purgeable, blockers);
                }
                blockers.add(blocker);
            }
        }
    }

    /**
     * Releases one blocker. A persistent blocker on a dynamic content is also released from its
     * shared resources. With updateAccessedTime the purgeable is stamped as accessed now.
     */
    public void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPersistent, boolean updateAccessedTime)
    {
        synchronized (this)
        {
            track(purgeable);
            if (isPersistent)
            {
                removePersistentBlocker(purgeable, blocker);
                // The pin is already gone from the content, so isUsedByPinnedContent only counts
                // other known contents that the same blocker id still pins; a shared resource one
                // of them uses keeps the pin.
                for (SharedResource sharedResource : getSharedResources(purgeable))
                    if (!isUsedByPinnedContent(sharedResource, getBlockerId(blocker)))
                        removePersistentBlocker(sharedResource, blocker);
            }
            else
            {
                Set<Object> blockers = _blockers.get(purgeable);
                if (blockers != null)
                {
                    blockers.remove(blocker);
                    // Dropping the empty set keeps the rule that a key in _blockers means blocked.
                    if (blockers.isEmpty())
                        _blockers.remove(purgeable);
                }
            }
        }

        // The stamp is written by an operation on the executor, not inside this call.
        if (updateAccessedTime)
            updateAccessedTime(purgeable, System.currentTimeMillis());

        // Releasing may leave unblocked content over the limit, so a check is requested.
        schedulePurgeCheck();
    }

    /**
     * While any purge operation blocker is registered, no purge operation is started.
     */
    public void addPurgeOperationBlocker(Object blocker)
    {
        synchronized (this)
        {
            _purgeOperationBlockers.add(blocker);
        }
    }

    public void removePurgeOperationBlocker(Object blocker)
    {
        synchronized (this)
        {
            _purgeOperationBlockers.remove(blocker);
        }
        schedulePurgeCheck();
    }

    /**
     * Measures the purgeable's files again, for example after files were added to it.
     */
    public void updatePurgeableSize(Purgeable purgeable)
    {
        // Walking the directory happens outside the lock; the put also starts tracking a purgeable
        // not seen before.
        long size = sizeOf(purgeable.getRoot());
        synchronized (this)
        {
            _sizes.put(purgeable, size);
        }
        schedulePurgeCheck();
    }

    /**
     * Gives the shared resources of the dynamic content the persistent blockers (pins) the content
     * has, so a pinned content keeps its shared resources.
     */
    public void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent)
    {
        synchronized (this)
        {
            // A content without pins has nothing to pass on, so its shared resources are left as
            // they are.
            Set<String> blockerIds = getPersistentBlockerIds(dynamicContent);
            if (blockerIds.isEmpty())
                return;

            for (SharedResource sharedResource : getSharedResources(dynamicContent))
            {
                track(sharedResource);
                Set<String> sharedResourceBlockerIds = getPersistentBlockerIds(sharedResource);
                // The resource keeps its own ids and gains the content's: {a} plus {b, c} is
                // stored as {a, b, c}.
                sharedResourceBlockerIds.addAll(blockerIds);
                getPreferences().edit().putStringSet(sharedResource.getLocalStorageId(), sharedResourceBlockerIds).apply();
            }
        }
    }

    private void updateAccessedTime(final Purgeable purgeable, final long time)
    {
        // Creating the operation waits for the owner's running state changes, so it is done on
        // the executor.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A double start is only logged; the access time is then left as it was.
                    _operationFactory.createUpdateAccessedTimeOperation(purgeable, time).start();
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.FILE_PURGE, e);
                }
            }
        });
    }

    private void schedulePurgeCheck()
    {
        synchronized (this)
        {
            // A pending run reads the state when it runs, so it already covers this request.
            if (_isPurgeCheckScheduled)
                return;
            _isPurgeCheckScheduled = true;
        }
        _executor.execute(_purgeCheckRunnable);
    }

    /**
     * Runs on the executor. Measures the unblocked purgeables and purges the least recently
     * accessed ones while their total exceeds the limit.
     */
    private void purgeIfNeeded()
    {
        List<Purgeable> candidates = new ArrayList<Purgeable>();
        synchronized (this)
        {
            // Clearing the flag first, under the lock, lets a request arriving during this run
            // schedule another run instead of being lost.
            _isPurgeCheckScheduled = false;
            if (!_purgeOperationBlockers.isEmpty())
                return;

            // Only purgeables in _sizes are considered, so one never tracked is never purged.
            for (Purgeable purgeable : _sizes.keySet())
                if (!isBlocked(purgeable) && !_purging.contains(purgeable))
                    candidates.add(purgeable);
        }

        final Map<Purgeable, Long> sizes = new HashMap<Purgeable, Long>();
        long total = 0;
        for (Purgeable purgeable : candidates)
        {
            Long size;
            synchronized (this)
            {
                size = _sizes.get(purgeable);
            }
            if (size == null)
            {
                size = sizeOf(purgeable.getRoot());
                synchronized (this)
                {
                    // The entry is written back only if still present, because a completed purge
                    // may have removed it while measuring; putting it back would track a purged
                    // item again.
                    if (_sizes.containsKey(purgeable))
                        _sizes.put(purgeable, size);
                }
            }
            sizes.put(purgeable, size);
            total += size;
        }

        // Example: candidates of 100 MiB and 200 MiB total 300 MiB, above the limit, so purging
        // goes on.
        if (total <= UNBLOCKED_BYTES_LIMIT)
            return;

        Collections.sort(candidates, new Comparator<Purgeable>()
        {
            @Override
            public int compare(Purgeable lhs, Purgeable rhs)
            {
                // The sign of the long difference is returned instead of casting it to int, which
                // could overflow for large millisecond gaps.
                long difference = lhs.getLastAccessedTime() - rhs.getLastAccessedTime();
                return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
            }
        });

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Unblocked content takes %d bytes, purging down to %d", total, UNBLOCKED_BYTES_LIMIT);

        // Example: A (100 MiB, oldest) and B (200 MiB): starting A's purge lowers total to 200
        // MiB, which fits, so B is kept.
        for (Purgeable purgeable : candidates)
        {
            if (total <= UNBLOCKED_BYTES_LIMIT)
                break;

            synchronized (this)
            {
                // A blocker may have arrived since the candidates were collected.
                if (!_purgeOperationBlockers.isEmpty())
                    return;
                // A newly blocked purgeable is skipped rather than ending the loop; its size stays
                // in total, so later ones may still be purged.
                if (isBlocked(purgeable) || _purging.contains(purgeable))
                    continue;
                // Marked under the lock before the operation starts outside it, so a concurrent
                // check cannot pick the same purgeable.
                _purging.add(purgeable);
            }

            try
            {
                AbstractPurgeOperation operation = _operationFactory.createPurgeOperation(purgeable);
                // The handler is attached before start so the end of the operation reaches it.
                operation.getRemovedSignal().add(_purgeDoneHandler);
                operation.start();
                // Total is lowered when the purge starts, using the size measured in this run, not
                // the bytes it later reports.
                total -= sizes.get(purgeable);
            }
            catch (Exception e)
            {
                DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Could not purge %s", purgeable.getId());
                // Clearing the mark lets a later check try again; total is not lowered, so the
                // loop moves on to the next oldest.
                synchronized (this)
                {
                    _purging.remove(purgeable);
                }
            }
        }
    }

    // Called holding this.
    private void track(Purgeable purgeable)
    {
        if (!_sizes.containsKey(purgeable))
            _sizes.put(purgeable, null);
    }

    // Called holding this.
    private boolean isBlocked(Purgeable purgeable)
    {
        // Reads the preferences store on each call, so a pin stored by any path counts at once.
        return _blockers.containsKey(purgeable) || !getPersistentBlockerIds(purgeable).isEmpty();
    }

    // Called holding this. True if a known dynamic content still pinned by the blocker uses the shared resource.
    private boolean isUsedByPinnedContent(SharedResource sharedResource, String blockerId)
    {
        // Only dynamic contents known to this manager are checked; a pinned content not tracked
        // yet does not keep the resource.
        for (Purgeable other : _sizes.keySet())
            if (other instanceof DynamicContent && getPersistentBlockerIds(other).contains(blockerId)
                    && getSharedResources(other).contains(sharedResource))
                return true;
        return false;
    }

    private void addPersistentBlocker(Purgeable purgeable, Object blocker)
    {
        Set<String> blockerIds = getPersistentBlockerIds(purgeable);
        // Set.add returns false for an id already present, so a repeated pin writes nothing.
        if (blockerIds.add(getBlockerId(blocker)))
            getPreferences().edit().putStringSet(purgeable.getLocalStorageId(), blockerIds).apply();
    }

    private void removePersistentBlocker(Purgeable purgeable, Object blocker)
    {
        Set<String> blockerIds = getPersistentBlockerIds(purgeable);
        if (blockerIds.remove(getBlockerId(blocker)))
        {
            SharedPreferences.Editor editor = getPreferences().edit();
            // The key is removed instead of storing an empty set, so the store holds only pinned
            // purgeables.
            if (blockerIds.isEmpty())
                editor.remove(purgeable.getLocalStorageId());
            else
                editor.putStringSet(purgeable.getLocalStorageId(), blockerIds);
            editor.apply();
        }
    }

    /**
     * A copy that may be changed; purgeables are stored under their local storage id.
     */
    private Set<String> getPersistentBlockerIds(Purgeable purgeable)
    {
        // The returned set is copied because Android does not allow changing the set getStringSet
        // returns.
        Set<String> blockerIds = getPreferences().getStringSet(purgeable.getLocalStorageId(), null);
        return blockerIds == null ? new HashSet<String>() : new HashSet<String>(blockerIds);
    }

    private static String getBlockerId(Object blocker)
    {
        // A purgeable blocker is named by its local storage id, which the store can match again
        // after a restart; other blockers use String.valueOf, so null becomes "null".
        return (blocker instanceof Purgeable) ? ((Purgeable) blocker).getLocalStorageId() : String.valueOf(blocker);
    }

    private SharedPreferences getPreferences()
    {
        // Mode 0 is Context.MODE_PRIVATE.
        return _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, 0);
    }

    /**
     * The current and latest versions of the shared resources a dynamic content uses.
     */
    private static List<SharedResource> getSharedResources(Purgeable purgeable)
    {
        List<SharedResource> sharedResources = new ArrayList<SharedResource>();
        if (purgeable instanceof DynamicContent)
        {
            ManifestJsonDescriptor manifestJson = ((DynamicContent<?>) purgeable).getManifestJson();
            if (manifestJson != null)
            {
                for (DynamicContentSharedResource contentSharedResource : manifestJson.sharedResourcesMap.values())
                {
                    UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
                    if (reference.getCurrent() != null)
                        sharedResources.add(reference.getCurrent());
                    // Latest is added only when it is a different object from current, so one
                    // resource is not listed twice; a non-dynamic purgeable or a missing manifest
                    // gives an empty list.
                    if (reference.getLatest() != null && reference.getLatest() != reference.getCurrent())
                        sharedResources.add(reference.getLatest());
                }
            }
        }
        return sharedResources;
    }

    private static long sizeOf(File file)
    {
        // A null or missing file counts as 0 bytes; directories are summed recursively, and a
        // listFiles result of null adds nothing.
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();

        long size = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                size += sizeOf(child);
        return size;
    }
}
