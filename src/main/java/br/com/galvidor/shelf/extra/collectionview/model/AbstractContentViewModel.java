/*
 * Base for view models that wrap one non-null model object and its dynamic content, sharing a
 * read-write lock and a signal factory with subclasses. The constructor checks the model, stores
 * both values and then injects members from the application graph. As a result, _signalFactory is
 * set before any subclass field initializer runs.
 */
package br.com.galvidor.shelf.extra.collectionview.model;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T> {
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    @Inject
    SignalFactory _signalFactory;

    /**
     * Passed to setters to choose whether a change signal is fired after the value is stored.
     */
    public enum DispatchChange
    {
        YES,
        NO
    }

    public final T model;
    public final DynamicContent dynamicContent;

    public AbstractContentViewModel(T overlay, DynamicContent dynamicContent)
    {
        if(overlay == null)
        {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        model = overlay;
        this.dynamicContent = dynamicContent;

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
