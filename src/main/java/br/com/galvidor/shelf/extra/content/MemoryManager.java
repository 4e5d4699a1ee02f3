package br.com.galvidor.shelf.extra.content;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Attempts to monitor application memory and calculate what size content
 * could be in memory in its various states at any given time.
 */
@Singleton
public class MemoryManager {

    /**
     * Static so it holds no reference to any MemoryManager instance; it only toggles the shared
     * WindowLocation values. IN_VIEW is never touched, so visible content keeps loading whatever
     * the accessibility state.
     */
    private static final AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener
            = new AccessibilityManager.AccessibilityStateChangeListener() {

        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            for (final WindowLocation location : WindowLocation.values()) {
                if (location != WindowLocation.IN_VIEW) {
                    // While accessibility is on, every window other than IN_VIEW is disabled, and
                    // turning it off enables them again.
                    location.setEnabled(!enabled);
                }
            }
        }
    };

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ThreadUtils _threadUtils;
    
    @Inject
    BitmapUtils _bitmapUtils;
    
    @Inject
    PreferencesService _preferencesService;

    // Whether we are in the middle of updating the memory estimation.
    private boolean _memoryUpdateActive = false;

    // Whether we've already dropped the loading windows due to out-of-memory error.
    private boolean _loadWindowsDecreased = false;

    // Used to keep track of the amount of memory reserved via the current memory estimation pass.
    private int _reservedMemory = 0;

    /**
     * Cleared by startMemoryPass. Once an IN_VIEW request overflows the budget, addContent accepts
     * only further IN_VIEW requests until the next pass starts.
     */
    private boolean _inViewContentCanFit = true;

    /**
     * Keeps the bitmaps allocated by simulateLowMemoryCondition reachable, so the memory stays in
     * use until the list is cleared.
     */
    private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();

    // Keep a record of the set of content objects that have had out of memory errors
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    // The maximum memory (in bytes) available to the application.
    private final int _maxDeviceMemory;
    
    // The maximum size (in bytes) that all loaded content can reserve.
    private final int _maxReservedMemory;

    // The maximum size (in bytes) that all loaded resources can take on the device.
    private final int _maxInUseMemory;

    // Runnable (executed on UI thread) to dispatch the invalidate reserved memory signal
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {

        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    // Runnable (executed on UI thread) to dispatch the low memory signal
    private final Runnable _lowMemoryRunnable = new Runnable() {

        @Override
        public void run() {
            _lowMemorySignal.dispatch(null);
        }
    };

    // Runnable (executed on UI thread) to dispatch the out of memory signal
    private final Runnable _outOfMemoryRunnable = new Runnable() {

        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };

    // Internal signal used to notify that the estimate graph for in memory content needs to
    // be updated (because it was invalidated in some way)
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    // Internal signal used to notify that device has run out of memory
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;

    // Internal signal used to notify that device has low memory (i.e. current
    // usage of memory greater than the maximum allowed)
    private final SignalFactory.SignalImpl<Void> _lowMemorySignal;

    /**
     * Constructs a new MemoryManager and initializes internal values.
     */
    @Inject
    public MemoryManager(final SignalFactory signalFactory) {

        // Fields are injected here, before the body reads _deviceUtils. Any code that runs before
        // this line would see them as null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Create the signals
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
        _lowMemorySignal = signalFactory.createSignal();

        // Calculate the maximum memory (in bytes) available to the application.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        // The reserve budget is 40% of the app's maximum heap. With a 128 MB maximum, that is
        // 134217728 bytes and a budget of 53687091.
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4F);
        // The low memory threshold is 80% of the maximum heap. The product is computed as int
        // before the float multiply, so above 2047 MB it overflows.
        _maxInUseMemory = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8F);

        // If accessibility manager is not null, then add a listener for accessibility
        AccessibilityManager am = _deviceUtils.getAccessibilityManager();
        if (am != null) {
            am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
            // Applies the current accessibility state once, because the listener only fires on
            // later changes.
            _accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
        }
    }

    /**
     * @return Signal (dispatched on UI thread) that the current memory estimate should be reset.
     */
    public Signal<Void> getInvalidateReservedMemorySignal() {

        return _invalidateReservedMemorySignal;
    }

    /**
     * @return Signal (dispatched on UI thread) that the device has run out of memory.
     */
    public Signal<Void> getOutOfMemorySignal() {

        return _outOfMemorySignal;
    }
    
    /**
     * @return Signal (dispatched on UI thread) that the loaded resources are 
     * taking more memory than the maximum allowed.
     */
    public Signal<Void> getLowMemorySignal() {
    
        return _lowMemorySignal;
    }

    /**
     * Starts a new content memory estimation pass. Using the addContent method, other classes
     * can estimate their place in memory.
     */
    public synchronized void startMemoryPass() {

        // Passes cannot nest, since each pass resets the shared _reservedMemory total.
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Adds the estimate of the IContent on the memory estimation pass.
     *
     * @return true if content can be added, false otherwise
     */
    public boolean addContent(final IContent content,
                              final WindowLocation location,
                              final IContentLifecycle.LifecycleState requestedState) {

        // This method is not synchronized, so calls for one pass are expected to come from a
        // single thread.
        boolean canBeAddedToMemory = false;

        // We should never get here when in view content can't fit.
        if (_inViewContentCanFit || requestedState == IContentLifecycle.LifecycleState.IN_VIEW) {

            // The estimate is added even when it fails to fit. The caller must call removeContent
            // for rejected content, or later requests are measured against an inflated total.
            final int memory = content.getMemoryEstimate(requestedState);
            _reservedMemory += memory;
            DpsLog.v(DpsLogCategory.MEMORY,
                    "Estimate %d/%d - %s:%s %s - Added %d",
                    _reservedMemory,
                    _maxReservedMemory,
                    location, requestedState,
                    content.getClass().getSimpleName(), memory);

            // The check is strictly greater, so landing exactly on the budget still fits. With a
            // 100-byte budget, adding 60 then 40 reaches 100 and is accepted, while another 1 is
            // rejected.
            if (_reservedMemory > _maxReservedMemory) {

                if (requestedState == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // In view and we can't fit any more content. Indicate we can't add any more
                    // content to future updates.
                    _inViewContentCanFit = false;
                }

            } else {
                // requested state can fit in memory
                canBeAddedToMemory = true;
            }

        } else {
            // Only non-IN_VIEW requests reach this point, and only after an IN_VIEW overflow in
            // the same pass.
            throw new IllegalStateException(
                    "We should not be adding additional content when the " +
                            "IN_VIEW content could not fit");
        }

        return canBeAddedToMemory;
    }

    /**
     * Subtracts the estimate of the IContent from the memory estimation pass.
     */
    public void removeContent(final IContent content,
                              final WindowLocation location,
                              final IContentLifecycle.LifecycleState requestedState) {

        // The requestedState must match the one passed to addContent, or the wrong estimate is
        // subtracted and the total drifts.
        final int memory = content.getMemoryEstimate(requestedState);
        _reservedMemory -= memory;
        DpsLog.v(DpsLogCategory.MEMORY,
                "Estimate %d/%d - %s:%s %s - Removed %d",
                _reservedMemory, _maxReservedMemory, location, requestedState, content.getClass().getSimpleName(),
                memory);
    }

    /**
     * End the current memory estimation pass. If the current memory usage is at or above
     * the maximum allowed memory then a low memory signal is dispatched.
     */
    public synchronized void endMemoryPass() {

        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d",
                _reservedMemory, _maxReservedMemory);

        // The flag is cleared before the check so that a listener reacting to the low memory
        // signal can start a new pass.
        _memoryUpdateActive = false;

        // Check if memory usage has reached the maximum allowed memory
        if (isLowMemory()) {

            DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
            // Low memory is measured from actual usage, not from the reserved estimate, so it can
            // fire even when the estimate fit.
            _threadUtils.postOnUiThread(_lowMemoryRunnable, 0L, true);
        }
    }

    /**
     * @return true whether a memory estimation pass is active, false otherwise
     */
    public synchronized boolean isMemoryPassActive() {

        return _memoryUpdateActive;
    }
    
    /**
     * @return true if current memory usage is greater than or equal to the maximum
     * allowed memory usage, false otherwise
     */
    public boolean isLowMemory() {
        
        // Get application's current memory usage
        int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
        
        // Check if current memory usage is greater than the maximum allowed memory usage
        if (inUseMemory >= _maxInUseMemory) {
            
            return true;
        } else {
            
            return false;
        }
    }

    /**
     * Handles out-of-memory exceptions.
     * At first, it lowers the loading windows count. If, after it lowers
     * the loading windows, an OOM is raised for a IContent in IN_VIEW
     * lifecycle state, it will post a runnable to try to reload that
     * content in the IN_VIEW lifecycle state.
     */
    public synchronized void onOutOfMemory(Object key, IContentLifecycle.LifecycleState state) {

        // Each key is handled at most once until onLifecycleWindowsInvalidated clears the set.
        // Keys are compared with equals and hashCode.
        if (_outOfMemoryContent.contains(key)) {

            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.",
                    state, key);
        } else {

            _outOfMemoryContent.add(key);

            // Only the first new out-of-memory error since the last invalidation shrinks the
            // windows. Later errors for other keys just trigger a delayed retry when they are
            // IN_VIEW.
            if (!_loadWindowsDecreased) {

                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.",
                        state, key);

                for (WindowLocation location : WindowLocation.values()) {
                    if (location != WindowLocation.IN_VIEW) {
                        // Every window other than IN_VIEW is moved to OUTSIDE, so only visible
                        // content stays loaded.
                        location.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                // Dispatch the out of memory signal (on UI thread)
                _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0L, true);

            } else {

                if (state == IContentLifecycle.LifecycleState.IN_VIEW) {

                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.",
                            state, key.getClass().getSimpleName(), 3000L);
                    // Waits 3000 ms before dispatching the signal again so that memory can be
                    // freed before the reload.
                    _threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000L, true);
                } else {

                    DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW",
                            state, key);
                }
            }
        }
    }

    /**
     * Invalidate all the lifecycle state windows
     */
    public synchronized void onLifecycleWindowsInvalidated() {

        // Reset all of the lifecycle state windows.
        for (WindowLocation location : WindowLocation.values()) {
            // Undoes the OUTSIDE demotion made in onOutOfMemory.
            location.reset();
        }

        // The next out of memory error decreases the loading windows again.
        _loadWindowsDecreased = false;

        // Clear the set used to keep track of content objects that are encountering OOM errors.
        _outOfMemoryContent.clear();

        DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
        // Dispatch invalidate signal as a runnable to be executed on the UI thread
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
    }

    public void simulateLowMemoryCondition(boolean enable) {

        if (enable) {

            // Allocate enough memory to induce the low memory signal
            final int width = 500;
            final int height = 500;
            // Aims usage at the in-use threshold. If usage is already at or above it, this is zero
            // or negative and nothing is allocated.
            final int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();
            final Bitmap.Config config = Bitmap.Config.ARGB_8888;
            final int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);

            int bytesRemainging = memToAllocate;
            // Allocates in whole 500x500 ARGB_8888 blocks, each about 1000000 bytes, so the total
            // can overshoot the target by up to one block.
            while (bytesRemainging > 0) {

                _simulateLowMemoryList.add(Bitmap.createBitmap(width, height, config));
                bytesRemainging -= estimatedSize;
            }
        } else {

            // Dropping the references only makes the bitmaps collectable. Usage falls once the
            // garbage collector runs.
            _simulateLowMemoryList.clear();
        }
    }
}
