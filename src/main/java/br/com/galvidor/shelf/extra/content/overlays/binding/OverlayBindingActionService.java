/*
 * Keeps, per article, the view registered for each overlay id and the last value reported for each
 * property of each overlay. Bindable views' event and property-change signals are wired to two
 * handlers. An event finds its source overlay's on-event bindings of the same type, cancels the
 * tasks earlier started for that overlay and event type, and schedules new action tasks. A
 * property change is stored, then offered to every registered bindable view whose match bindings
 * name that source and attribute. Views registered later receive stored values at once. The maps
 * are guarded by this object's lock, while signal, view and scheduler calls happen outside it.
 */
package br.com.galvidor.shelf.extra.content.overlays.binding;

import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.BindableOverlay;
import br.com.galvidor.shelf.extra.articlemodel.IOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.MatchOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Connects the overlays of the articles on screen. Overlays register their views per article;
 * an event raised by a bindable overlay runs the actions of the matching event bindings, and a
 * property change is matched against the match bindings of the other overlays.
 *
 * An event binding listens to its own overlay; its target names the overlay its actions run on.
 * A match binding watches the overlay named by its target.
 */
public class OverlayBindingActionService {

    /**
     * Given to the bindings factory as the limit when it creates the task scheduler.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 8;

    @Inject BindingsFactory _bindingsFactory;

    private final CollectionFragment _fragment;
    private final OverlayActionTaskScheduler _scheduler;
    /**
     * Null until postConstruct runs. The event handler logs a warning and ignores events while it
     * is null.
     */
    private CollectionContext _context = null;

    /**
     * Views by overlay id, per article.
     */
    private final Map<Article, Map<String, View>> _views = new HashMap<Article, Map<String, View>>();
    /**
     * The last value of each property, by overlay id and then property name, per article.
     */
    private final Map<Article, Map<String, Map<String, String>>> _properties = new HashMap<Article, Map<String, Map<String, String>>>();

    public OverlayBindingActionService(BackgroundExecutor executor, CollectionFragment fragment) {
        // Injection has to run first, because _bindingsFactory is used two lines later.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _fragment = fragment;
        _scheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
    }

    /**
     * Called by the collection context once it is built; actions need it to run.
     */
    public void postConstruct(CollectionContext context) {
        _context = context;
        if (_fragment != null) {
            // Without a fragment nothing cancels all tasks on stop. Tasks are then only cancelled
            // per overlay by unregisterOverlay.
            _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        }
    }

    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            _scheduler.cancelAll();
        }
    };

    private static Article articleOf(IOverlayView view) {
        // The view's dynamic content must be an Article. Any other type makes this cast throw
        // ClassCastException.
        return (Article) view.getContentContext().getDynamicContent();
    }

    /**
     * Registers the view of an overlay; registering the same view again does nothing.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        IBindableOverlayView bindable = null;
        // Only the map update runs under the lock. Detaching the old view's signals and wiring the
        // new view's signals happen after the lock is released.
        synchronized (this) {
            Map<String, View> views = _views.get(article);
            if (views == null) {
                views = new HashMap<String, View>();
                _views.put(article, views);
            }
            // put replaces the view stored for the same overlay id. A replaced bindable view is
            // detached so its signals no longer reach the handlers.
            View previous = views.put(overlay.id, view);
            // Registering the same instance again returns here, so the handlers are not added to
            // its signals a second time.
            if (previous == view) {
                return;
            }
            if (previous instanceof IBindableOverlayView) {
                detach((IBindableOverlayView) previous);
            }
            if (view instanceof IBindableOverlayView) {
                bindable = (IBindableOverlayView) view;
            }
        }

        // A view that is not bindable is only stored. It can be looked up by id but raises no
        // events or property changes here.
        if (bindable != null) {
            bindable.getEventSignal().add(_eventHandler);
            bindable.getPropertyChangeSignal().add(_propertyChangeHandler);
            bindable.registerChildrenForBinding(this);
            // This runs last, so a view registered after a property was already reported still
            // receives the current match result.
            applyKnownMatches(article, overlay, bindable);
        }
    }

    public void unregisterOverlay(Article article, Overlay overlay) {
        View view = null;
        synchronized (this) {
            Map<String, View> views = _views.get(article);
            if (views != null) {
                // Removing an article's last view also drops its stored property values. A later
                // registration for that article then starts with no known values.
                view = views.remove(overlay.id);
                if (views.isEmpty()) {
                    _views.remove(article);
                    _properties.remove(article);
                }
            }
        }
        // Tasks for this overlay id are cancelled even when no view was registered for it.
        _scheduler.cancelTasksById(overlay.id);
        if (view instanceof IBindableOverlayView) {
            detach((IBindableOverlayView) view);
        }
    }

    private void detach(IBindableOverlayView bindable) {
        bindable.getEventSignal().remove(_eventHandler);
        bindable.getPropertyChangeSignal().remove(_propertyChangeHandler);
        bindable.unregisterChildrenForBinding(this);
    }

    /**
     * Returns the registered view of an overlay, or null.
     */
    public synchronized View getOverlayById(Article article, String overlayId) {
        // Returns null for an unknown article as well as for an unknown id.
        Map<String, View> views = _views.get(article);
        return views == null ? null : views.get(overlayId);
    }

    private synchronized List<View> registeredViews(Article article) {
        Map<String, View> views = _views.get(article);
        // Returns a copy, so callers can iterate without holding the lock while registrations
        // change the map. An unknown article gives an empty list.
        return views == null ? new ArrayList<View>() : new ArrayList<View>(views.values());
    }

    /**
     * A newly registered overlay takes the state its match bindings watch, if already known.
     */
    private void applyKnownMatches(Article article, Overlay overlay, IBindableOverlayView view) {
        if (!(overlay instanceof BindableOverlay)) {
            return;
        }
        // Only match bindings are used. Each stored value is read under the lock, and handleMatch
        // is called after leaving it.
        for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
            if (binding instanceof MatchOverlayBinding) {
                MatchOverlayBinding match = (MatchOverlayBinding) binding;
                String value;
                synchronized (this) {
                    Map<String, Map<String, String>> properties = _properties.get(article);
                    Map<String, String> watched = properties == null ? null : properties.get(match.target);
                    value = watched == null ? null : watched.get(match.attributeToMatch);
                }
                // With no stored value the view is not called and keeps its current state. For
                // example, stored "2" and valueToMatch "2" gives handleMatch(match, true), while
                // stored "3" gives false.
                if (value != null) {
                    view.handleMatch(match, value.equals(match.valueToMatch));
                }
            }
        }
    }

    private final Signal.Handler<IBindableOverlayView.Event> _eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
        @Override
        public void onDispatch(IBindableOverlayView.Event event) {
            if (_context == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "Bindings - event before the service was set up");
                return;
            }
            String sourceId = event.view.getData().id;
            boolean cancelled = false;
            // Every registered view of the article is walked. The id check below still limits the
            // actions to bindings on the overlay that raised the event.
            for (View view : registeredViews(articleOf(event.view))) {
                if (!(view instanceof IOverlayView) || !(((IOverlayView) view).getData() instanceof BindableOverlay)) {
                    continue;
                }
                IOverlayView owner = (IOverlayView) view;
                BindableOverlay overlay = (BindableOverlay) owner.getData();
                for (IOverlayBinding binding : overlay.bindings) {
                    if (!(binding instanceof OnEventOverlayBinding)) {
                        continue;
                    }
                    OnEventOverlayBinding onEvent = (OnEventOverlayBinding) binding;
                    // All three must hold: the same event type, a non-null action, and the owner
                    // being the source overlay. For example, a tap on overlay "A" runs only tap
                    // bindings declared on A, with A's view as the owner.
                    if (onEvent.type == event.type && onEvent.action != null && overlay.id.equals(sourceId)) {
                        Runnable task = OverlayActionTasks.createTaskForAction(_context, onEvent.action, owner, overlay.id, event.type);
                        // A binding whose action yields no task is skipped, and does not trigger
                        // the cancel below.
                        if (task != null) {
                            // A repeated event restarts the actions it started last time.
                            if (!cancelled) {
                                // The cancel runs at most once per event, just before the first
                                // task is scheduled. Several bindings for the same event are
                                // therefore all scheduled without cancelling one another.
                                _scheduler.cancelTasksByIdAndEventType(overlay.id, event.type);
                                cancelled = true;
                            }
                            _scheduler.schedule(task, overlay.id, event.type);
                        }
                    }
                }
            }
        }
    };

    private final Signal.Handler<IBindableOverlayView.PropertyChange> _propertyChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
        @Override
        public void onDispatch(IBindableOverlayView.PropertyChange change) {
            Article article = articleOf(change.view);
            String sourceId = change.view.getData().id;
            // Locks the outer service, the same lock its synchronized methods use.
            synchronized (OverlayBindingActionService.this) {
                Map<String, Map<String, String>> properties = _properties.get(article);
                if (properties == null) {
                    properties = new HashMap<String, Map<String, String>>();
                    _properties.put(article, properties);
                }
                Map<String, String> values = properties.get(sourceId);
                if (values == null) {
                    values = new HashMap<String, String>();
                    properties.put(sourceId, values);
                }
                // A null value is stored too. applyKnownMatches treats a stored null like a
                // missing value and makes no call.
                values.put(change.name, change.value);
            }

            // Matching runs outside the lock over a copy of the registered views. The source view
            // itself is included if it carries a match binding naming its own id.
            for (View view : registeredViews(article)) {
                if (!(view instanceof IBindableOverlayView) || !(((IBindableOverlayView) view).getData() instanceof BindableOverlay)) {
                    continue;
                }
                IBindableOverlayView target = (IBindableOverlayView) view;
                for (IOverlayBinding binding : ((BindableOverlay) target.getData()).bindings) {
                    if (binding instanceof MatchOverlayBinding) {
                        MatchOverlayBinding match = (MatchOverlayBinding) binding;
                        if (sourceId.equals(match.target) && change.name.equals(match.attributeToMatch)) {
                            // A null value never matches. For example, overlay "B" changing
                            // "state" to "on" calls handleMatch(match, true) for bindings with
                            // target "B", attribute "state" and valueToMatch "on", and false for
                            // those expecting "off".
                            target.handleMatch(match, change.value != null && change.value.equals(match.valueToMatch));
                        }
                    }
                }
            }
        }
    };
}
