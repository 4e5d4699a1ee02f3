/*
 * Builds a frame overlay that holds its child overlays in a layout sized to the scrollable bounds,
 * placed inside a two-dimensional scroll view that fills the frame. The overlay factory creates
 * the children in the constructor, and only those it builds with bounds are kept. The lifecycle
 * delegate handles each state change for the frame and then passes it to every kept child in list
 * order. Binding registration, memory estimates and layer types are likewise taken from or applied
 * to the children. The frame also stores per-overlay data for its children in a map.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.MatchOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.ScrollableFrameOverlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.BoundsLayout;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.binding.IBindableOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame that scrolls its child overlays, laid out over the scrollable bounds, along the axes the
 * overlay allows. The children follow the frame's lifecycle and keep their data in the frame.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayDataStore {

    /**
     * Both injected fields are null until the application graph injects them in the constructor.
     */
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;

    private final DynamicContentContext _contentContext;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    private final BoundsLayout _content;
    /**
     * Only the children the factory built and that have bounds; every lifecycle, binding, memory
     * and layer call walks this list.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    /**
     * Keyed by the child Overlay object through HashMap equality; storing for the same overlay
     * again replaces the earlier value.
     */
    private final Map<Overlay, Object> _childData = new HashMap<Overlay, Object>();

    public ScrollableFrameOverlayView(CollectionContext context, DynamicContentContext contentContext,
                                      ScrollableFrameOverlay overlay, float pageScale, SignalFactory signalFactory) {
        super(context.getActivity());
        // Has to run before the loop below, which calls the injected _overlayFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        // Without scrollable bounds the content is the frame itself.
        Rect scrollableBounds = overlay.scrollableBounds != null ? overlay.scrollableBounds : overlay.bounds;
        // Children are laid out in scrollable-bounds coordinates, so this layout is as large as
        // the scrollable area rather than the visible frame.
        _content = new BoundsLayout(context.getActivity(), scrollableBounds);
        for (Overlay child : overlay.children) {
            IOverlayView view = _overlayFactory.contentForOverlay(context, contentContext, child, pageScale, this);
            // A null view or a child without bounds is dropped, so it gets no lifecycle calls and
            // is not registered for binding.
            if (view != null && child.bounds != null) {
                _children.add(view);
                _content.addChild(view, child.bounds);
            }
        }

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        _scrollView.addView(_content, 0, new ViewGroup.LayoutParams(scrollableBounds.width(), scrollableBounds.height()));
        // Sizes are given as the visible extent plus a content-to-frame ratio; e.g. a 300 wide
        // frame over 600 wide scrollable bounds gives 300 and 2.0, and equal 400 heights give 400
        // and 1.0.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                overlay.bounds.width(), (float) scrollableBounds.width() / overlay.bounds.width(),
                overlay.bounds.height(), (float) scrollableBounds.height() / overlay.bounds.height(), false);
        _scrollView.setScrollDirections(overlay.allowHorizontalScroll, overlay.allowVerticalScroll);
        // Zoom is off, the scaling limits are all 1, and double tap is off, so gestures only
        // scroll and never rescale the children.
        _scrollView.setScalingEnabled(false);
        _scrollView.setScalingLimits(1f, 1f, 1f, true);
        _scrollView.setDoubletapEnabled(false);
        // A scroll bar shows only when indicators are requested and that axis can scroll.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        addView(_scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each override runs the frame's own handling through super first, then forwards the same
        // call to every child.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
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
                // Read before super.onInView() so the state as it was on entry decides; a call
                // made while already IN_VIEW dispatches no event.
                boolean entering = _state != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
                // The ENTERVIEW event is dispatched only after the children have been moved in
                // view as well.
                if (entering) {
                    IBindableOverlayView.Event event = new IBindableOverlayView.Event();
                    event.view = ScrollableFrameOverlayView.this;
                    event.type = OnEventOverlayBinding.Type.ENTERVIEW;
                    _eventSignal.dispatch(event);
                }
            }

            @Override
            public void onExitFar() {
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

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL whatever the children's readiness, since the frame itself has
                // nothing further to load.
                return IContentLifecycle.ReadyState.FULL;
            }
        };
    }

    private Article getArticle() {
        // Throws ClassCastException if the dynamic content is not an Article.
        return (Article) _contentContext.getDynamicContent();
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // Each child is registered under the article with its own overlay data and view;
        // unregistering below uses the same article and data pair.
        for (IOverlayView child : _children) {
            service.registerOverlay(getArticle(), child.getData(), child.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (IOverlayView child : _children) {
            service.unregisterOverlay(getArticle(), child.getData());
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean valueMatches) {
        // Only logs: the frame has no attribute a match binding could set, so the binding has no
        // other effect.
        DpsLog.d(DpsLogCategory.OVERLAYS, "ScrollableFrameOverlayView: no attribute %s to set on %s", binding.attributeToSet, _overlay.id);
    }

    @Override
    public ScrollableFrameOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Children use this map to keep state in the frame.
        _childData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Returns null when nothing was stored for that overlay.
        return _childData.get(overlay);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        // Sums the children's estimates for the given state, so a frame without children reports
        // 0.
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
        boolean result = false;
        for (IOverlayView child : _children) {
            // The non-short-circuit |= calls setLayerType on every child; the result is true if
            // any child returned true, and false when there are no children.
            result |= child.setLayerType(layerType);
        }
        return result;
    }
}
