package br.com.galvidor.shelf.extra.content;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.HorizontalJustification;
import br.com.galvidor.shelf.extra.articlemodel.ScalingBehavior;
import br.com.galvidor.shelf.extra.articlemodel.VerticalJustification;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;
import br.com.galvidor.shelf.extra.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Shares one pending render task among callers and drops it when it finishes, so the next
 * renderAsync starts a fresh render.
 */
public abstract class AbstractRenderer {
    private LoadPriority _loadPriority = null;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    public AbstractRenderer(final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Subclasses may override this method to handle a call to
     * {@link #setHorizontalJustification(HorizontalJustification)}.
     */
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
    }

    /**
     * Subclasses may override this method to handle a call to
     * {@link #setVerticalJustification(VerticalJustification)}.
     */
    public void setVerticalJustification(VerticalJustification verticalJustification) {
    }

    /**
     * A callback is attached only when a new task is created; a caller that joins a pending task
     * gets the same future, and its callback is never registered.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> callback) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> task;
        if (_renderTask != null) {
            task = _renderTask;
        } else {
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });

            // Registered before scheduling, so the reference is cleared even if the task finishes
            // at once.
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable throwable) {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            if (callback != null) {
                Futures.addCallback(task, callback, MoreExecutors.directExecutor());
            }

            // Scheduling happens before _renderTask is stored; both run under this object's lock,
            // and clearRenderTask takes the same lock.
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }

        return task;
    }

    /**
     * Renderers that support setting a viewport separate from the underlying bitmap return true
     * and implement {@link #setViewport(android.graphics.Rect)}, and possibly
     * {@link #setContentDeclaredSize(Dimension)}. Returns false by default.
     *
     * @return true if implementing {@link #setViewport}, false otherwise
     */
    public boolean isViewportScalable() {
        return false;
    }

    /**
     * Default implementation of set viewport
     */
    public void setViewport(final Rect viewport) {

    }

    /**
     * Default implementation of get viewport
     */
    public Rect getViewport() {
        return null;
    }

    /**
     * Overrides the declared content size.
     *
     * Default implementation is no-op.
     *
     * @param dimension image size
     */
    public void setContentDeclaredSize(Dimension dimension) {

    }

    /**
     * Set the scaling behavior.
     *
     * Default implementation is no-op.
     */
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {

    }


    /**
     * Default implementation of unload
     */
    public void unload() {

    }

    /**
     * Default implementation of setWindowSize
     */
    public void setWindowSize(Dimension dimension) {

    }

    /**
     * Set the anchor scaling factor and the scaling factor.
     *
     * Default implementation is no-op.
     */
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
    }

    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                // Rescheduling a pending task with the new priority relies on the scheduler to
                // reorder it; this happens only while a task exists.
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    /**
     * With true, the render thread is interrupted if it is running; the reference is cleared even
     * when no task exists.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * Runs on a scheduler thread, not the caller's thread. OutOfMemoryError is declared, so large
     * bitmaps may fail; a failure reaches the future's callbacks.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
}
