/*
 * Builds one state of a multi-state overlay as a layout frame sized to the parent overlay's
 * bounds. It asks the overlay factory for a view for each child overlay and places it at that
 * child's bounds. Lifecycle calls on this layout's delegate run the delegate's own handling and
 * are then passed on to each kept child. A ready handler over the same children switches the
 * delegate's ready state between FULL and NONE. Memory estimates and layer type requests are
 * gathered from the children.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Rect;
import android.view.View;

import br.com.galvidor.shelf.extra.articlemodel.MultiStateOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.BoundsLayout;
import br.com.galvidor.shelf.extra.content.ContentReadyHandler;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The view of one state of a multi-state overlay: the state's child overlays placed inside the
 * parent overlay's frame, relative to its top-left corner as the parser reads them. It passes its
 * lifecycle to the children and is ready once all of them are.
 */
public class StateView extends BoundsLayout implements IContent {

    private final MultiStateOverlay.State _state;
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ContentReadyHandler _readyHandler;

    StateView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay.State state, float pageScale,
              IOverlayDataStore dataStore, OverlayFactory overlayFactory, ArticleViewUtils articleViewUtils,
              ThreadUtils threadUtils, SignalFactory signalFactory) {
        // For example, a parent with bounds (100,50)-(400,250) gives a frame of (0,0)-(300,200).
        super(context.getActivity(), new Rect(0, 0, state.parent.bounds.width(), state.parent.bounds.height()));
        _state = state;

        for (Overlay child : state.children) {
            IOverlayView view = overlayFactory.contentForOverlay(context, contentContext, child, pageScale, dataStore);
            // A child whose factory call returns null, or whose bounds are null, is dropped. Then
            // _children, and every list built from it below, can be shorter than state.children.
            if (view != null && child.bounds != null) {
                _children.add(view);
                addChild(view, child.bounds);
            }
        }

        // This anonymous delegate reads _readyHandler in onExitFar, and that field is assigned
        // only further down. So it relies on no lifecycle call arriving before the constructor
        // returns.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onOutside() {
                super.onOutside();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onInView() {
                super.onInView();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onExitFar() {
                // Only this override does work before calling super. The ready handler is turned
                // off first, then the delegate's own exit runs, then each child is told.
                _readyHandler.setEnabled(false);
                super.onExitFar();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // The handler gets its own copy of the kept children, typed as IContent, and FULL as its
        // ready state argument. Its show and hide callbacks set this delegate's ready state to
        // FULL and NONE.
        _readyHandler = new ContentReadyHandler(this, new ArrayList<IContent>(_children), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, threadUtils);
    }

    public MultiStateOverlay.State getState() {
        return _state;
    }

    public List<IOverlayView> getOverlayViews() {
        // A read-only view of the live list, so it reflects the children kept at construction.
        return Collections.unmodifiableList(_children);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        // The estimate is the sum of the children's estimates for the given lifecycle state. With
        // no kept children it is 0.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(lifecycle);
        }
        return estimate;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The result is true if any child returned true. Because |= does not short-circuit, every
        // child is still called after a true. With no children it returns false.
        boolean result = false;
        for (IOverlayView child : _children) {
            result |= child.setLayerType(layerType);
        }
        return result;
    }
}
