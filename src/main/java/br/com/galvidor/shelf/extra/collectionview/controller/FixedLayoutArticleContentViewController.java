/*
 * Shows a fixed-layout article as a zoomable page surface and loads each page's content only
 * around what is on screen. setContentLifecycle drives it: a state other than EXIT_FAR builds the
 * layout once, then updateTileLifecycles assigns each tile a state and hands it to the tile's
 * content delegates, while EXIT_FAR tears all content down. Every viewport change posts another
 * updateTileLifecycles run, and once motion stops the leading edge and scale are saved to the
 * collection element. Saved positions coming from other callers scroll the view back to them.
 * unloadController releases content and unsubscribes both signal handlers added in the
 * constructor.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.BoundsLayout;
import br.com.galvidor.shelf.extra.content.ContentFactory;
import br.com.galvidor.shelf.extra.content.ContentReadyHandler;
import br.com.galvidor.shelf.extra.content.CrossfadeView;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayDataStore;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.OverlayFactory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ArticleScrollPosition;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controls a fixed-layout (fit to screen) article: its tiles (pages) and their overlays laid out in
 * article coordinates inside a zoomable ScrollView2D, with one page fitting the screen. A tile's
 * content is created the first time it comes near the viewport; tiles in the viewport are in view,
 * those within one viewport of it near, the rest far.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements IOverlayDataStore {

    /**
     * Upper zoom bound passed to setScalingLimits; the lower bound is 1, the unzoomed fit.
     */
    private static final float MAX_ZOOM = 4f;

    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject ViewFactory _viewFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;

    /**
     * Zero marks the focused article; it gates analytics tracking in onFocus and content focus in
     * updateFocus.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

    private final DynamicContentContext _contentContext;
    private final Article _article;
    private final boolean _fitWidth;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final ScrollView2D _scrollView;
    private final List<FixedLayoutTileHelper> _tiles = new ArrayList<FixedLayoutTileHelper>();
    /**
     * A tile has an entry only once its content was created; unloadContent clears it so content is
     * rebuilt on the next load.
     */
    private final Map<FixedLayoutTileHelper, List<IContent>> _tileContent = new HashMap<FixedLayoutTileHelper, List<IContent>>();
    /**
     * Last state handed to each content, so delegate callbacks fire only when the state changes.
     */
    private final Map<IContent, IContentLifecycle.LifecycleState> _contentStates = new HashMap<IContent, IContentLifecycle.LifecycleState>();
    /**
     * An overlay spanning several tiles is created once, with the first of them.
     */
    private final Set<Overlay> _createdOverlays = new HashSet<Overlay>();
    /**
     * Not cleared by unloadContent, so data stored by overlay views survives an unload and a later
     * rebuild of the same overlays.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();
    /**
     * Kept in a field so unloadController can remove the same instance from the started signal.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;

    /**
     * Null until ensureLayout and again after unloadContent; while null, updateTileLifecycles does
     * nothing and saved positions from elsewhere are ignored.
     */
    private BoundsLayout _pageLayout = null;
    /**
     * Fallback size for anchorScale while the scroll view has not been measured.
     */
    private Dimension _maxDimensions = null;
    private WindowLocation _windowLocation = null;
    /**
     * Article-level state; tileState never gives a tile more than this.
     */
    private IContentLifecycle.LifecycleState _lifecycleState = IContentLifecycle.LifecycleState.OUTSIDE;
    private ContentReadyHandler _readyHandler = null;
    /**
     * Visible tile views the current ready handler was built for; an equal set keeps the handler.
     */
    private Set<IContent> _readyHandlerContent = null;

    public FixedLayoutArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
                                                   int distanceFromFocusArticle, boolean visibleToUser, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        // Fits the whole page rather than its width.
        this(collectionContext, contentContext, distanceFromFocusArticle, visibleToUser, signalFactory, collectionEvents, articleEvents, false);
    }

    /**
     * @param fitWidth true fits the page width to the screen instead of the whole page
     */
    protected FixedLayoutArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
                                                      int distanceFromFocusArticle, boolean visibleToUser, SignalFactory signalFactory,
                                                      CollectionEvents collectionEvents, ArticleEvents articleEvents, boolean fitWidth) {
        super(collectionContext, signalFactory);
        // Injection must precede the use of _viewFactory below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _article = (Article) contentContext.getDynamicContent();
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _fitWidth = fitWidth;

        // One helper per tile in article order; list indices are the tile indices used for the
        // initial tile and for sub-priorities.
        for (Tile tile : _article.getTiles()) {
            _tiles.add(new FixedLayoutTileHelper(tile));
        }

        _scrollView = _viewFactory.createScrollView(collectionContext.getActivity());
        _scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _scrollView.setOnViewportChangedListener(new ScrollView2D.OnViewportChangedListener() {
            @Override
            public void onViewportChanged(ScrollView2D scrollView, boolean inMotion) {
                // Posted, as this may come from within a layout pass that new tiles would disturb.
                _threadUtils.postOnUiThread(_updateTileLifecyclesRunnable, 0, true);
                // Saving waits until scrolling or zooming has settled, so intermediate positions
                // are not persisted.
                if (!inMotion) {
                    saveScrollPosition();
                }
            }
        });

        // A restarted fragment counts as a new open and view of the focused article.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
        // Field initialisers have already run, so this handler is set; it reacts to positions
        // saved elsewhere.
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        // A focused article is tracked as soon as its controller exists.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    //-------------------------------------------------------------------------------------------
    // Layout
    //-------------------------------------------------------------------------------------------

    private boolean isHorizontal() {
        return _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
    }

    /**
     * The area all tiles cover, in article coordinates.
     */
    private Rect contentFrame() {
        // Union of every tile's bounds; an empty Rect takes the first tile's bounds. Tiles
        // (0,0,768,1024) and (0,1024,768,2048) give (0,0,768,2048).
        Rect frame = new Rect();
        for (FixedLayoutTileHelper helper : _tiles) {
            frame.union(helper.tile.bounds);
        }
        // With no tiles, or only empty bounds, the article's own dimensions form the frame.
        if (frame.isEmpty()) {
            Dimension dimensions = _article.getDimensions();
            frame.set(0, 0, dimensions.width, dimensions.height);
        }
        return frame;
    }

    private Dimension pageSize(Rect frame) {
        Dimension dimensions = _article.getDimensions();
        // Both sides must be positive; otherwise the first tile's size is used, or the whole frame
        // when there are no tiles.
        if (dimensions != null && dimensions.width > 0 && dimensions.height > 0) {
            return dimensions;
        }
        Rect first = _tiles.isEmpty() ? frame : _tiles.get(0).tile.bounds;
        return new Dimension(first.width(), first.height());
    }

    private void ensureLayout() {
        // Built once per load; unloadContent resets _pageLayout so the next load rebuilds it.
        if (_pageLayout != null) {
            return;
        }
        Rect frame = contentFrame();
        Dimension page = pageSize(frame);
        _pageLayout = new BoundsLayout(_collectionContext.getActivity(), frame);
        // The layout is sized in article units.
        _scrollView.addView(_pageLayout, 0, new ViewGroup.LayoutParams(frame.width(), frame.height()));

        // Page snapping is used unless the width is fitted or the article scrolls smoothly.
        ScrollView2D.SnappingType snapping = (_fitWidth || _article.isSmoothscrolling())
                ? ScrollView2D.SnappingType.NONE : ScrollView2D.SnappingType.PAGE;
        // Passes page size and page count per axis: a 768x2048 frame with 768x1024 pages gives 1
        // page across and 2 down.
        _scrollView.setDimensionsOfScrollableContent(snapping, page.width, (float) frame.width() / page.width,
                page.height, (float) frame.height() / page.height, _fitWidth);
        _scrollView.setScalingLimits(1f, MAX_ZOOM, 1f, true);
        // Deferred, as the scroll view may not be measured yet.
        scrollToSavedPosition(true);
    }

    /**
     * Screen pixels per article unit before zooming.
     */
    private float anchorScale() {
        Dimension page = pageSize(contentFrame());
        float width;
        float height;
        // Prefers the measured view size, then the size given by setMaxDimensions, and otherwise
        // 1.
        if (_scrollView.getWidth() > 0) {
            width = _scrollView.getWidth();
            height = _scrollView.getHeight();
        } else if (_maxDimensions != null) {
            width = _maxDimensions.width;
            height = _maxDimensions.height;
        } else {
            return 1f;
        }
        float widthScale = width / page.width;
        // Fits the whole page unless fitting the width: a 1920x1080 view with a 768x1024 page
        // gives min(2.5, 1.0547) = 1.0547, or 2.5 with fitWidth.
        return _fitWidth ? widthScale : Math.min(widthScale, height / page.height);
    }

    /**
     * The visible area in article coordinates, or null before the first layout.
     */
    private Rect visibleArea() {
        // Null until both the layout and the scroll view have been measured, which makes
        // updateTileLifecycles fall back to tile indices.
        if (_pageLayout == null || _pageLayout.getWidth() == 0 || _scrollView.getWidth() == 0) {
            return null;
        }
        Rect viewport = _scrollView.getViewport();
        float scale = _pageLayout.getUnitScale();
        Rect frame = _pageLayout.getFrame();
        // Divides screen pixels by the unit scale, rounding outward so partly shown units count,
        // then shifts by the frame origin. With scale 2, viewport (0,400,1080,2320) and frame
        // origin 0, the result is (0,200,540,1160).
        return new Rect((int) Math.floor(viewport.left / scale) + frame.left, (int) Math.floor(viewport.top / scale) + frame.top,
                (int) Math.ceil(viewport.right / scale) + frame.left, (int) Math.ceil(viewport.bottom / scale) + frame.top);
    }

    //-------------------------------------------------------------------------------------------
    // Scroll position
    //-------------------------------------------------------------------------------------------

    private void scrollToSavedPosition(boolean deferUntilLayout) {
        // Offset in article units along the layout axis, measured from the article origin;
        // subtracting the frame origin makes it relative to the layout.
        int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);
        Rect frame = contentFrame();
        if (isHorizontal()) {
            _scrollView.scrollToScaledPosition(offset - frame.left, 0, false, deferUntilLayout);
        } else {
            _scrollView.scrollToScaledPosition(0, offset - frame.top, false, deferUntilLayout);
        }
    }

    private void saveScrollPosition() {
        Rect visible = visibleArea();
        if (visible != null) {
            // Only the leading edge on the layout axis and the current scale are stored.
            int offset = isHorizontal() ? visible.left : visible.top;
            // This controller is recorded as the caller, which lets _positionChangedHandler skip
            // its own saves.
            _contentContext.getCollectionElement().setScrollPosition(new ArticleScrollPosition(offset, _scrollView.getScalingFactor()),
                    new NavigationController.ScrollDescriptor(this, false), false);
        }
    }

    private final Runnable _updateTileLifecyclesRunnable = new Runnable() {
        @Override
        public void run() {
            updateTileLifecycles();
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                // Positions this controller saved itself are not replayed.
                if ("scrollPosition".equals(change.getPropertyName())
                        && ((NavigationController.ScrollDescriptor) change.getOrigin()).caller != FixedLayoutArticleContentViewController.this
                        && _pageLayout != null) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Not deferred: a layout exists, checked above.
                            scrollToSavedPosition(false);
                        }
                    });
                }
            }
        }
    };

    //-------------------------------------------------------------------------------------------
    // Tile content and lifecycle
    //-------------------------------------------------------------------------------------------

    private List<IContent> createTileContent(FixedLayoutTileHelper helper) {
        List<IContent> contents = new ArrayList<IContent>();
        // One scale is computed for the tile and all its overlays so they are created at the same
        // resolution.
        float anchorScale = anchorScale();
        // A PDF page is drawn whole: its viewport is the page, so that its links keep their place.
        Rect pdfViewport = new Rect(0, 0, helper.tile.dimensions.width, helper.tile.dimensions.height);
        CrossfadeView tileView = _contentFactory.contentForTile(_collectionContext, _article, helper.tile, helper.tile.index, pdfViewport, anchorScale);
        if (tileView != null) {
            // The child is placed at the tile's bounds in article coordinates.
            _pageLayout.addChild(tileView, helper.tile.bounds);
            contents.add(tileView);
        }
        for (Overlay overlay : helper.tile.overlays) {
            // Overlays without bounds are skipped; add returns false for an overlay an earlier
            // tile already created.
            if (overlay.bounds != null && _createdOverlays.add(overlay)) {
                IOverlayView view = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, anchorScale, this);
                if (view != null) {
                    _pageLayout.addChild(view, overlay.bounds);
                    contents.add(view);
                }
            }
        }
        _tileContent.put(helper, contents);
        // Tile and overlays are created together in one step, so they reach this load state
        // together.
        helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
        // Before the first measurement, there is no viewport to give new children; the next
        // lifecycle pass applies it.
        if (_scrollView.getWidth() > 0) {
            // New children start at the scroll view's current scale and viewport.
            _pageLayout.setScalingFactor(anchorScale, _scrollView.getScalingFactor(), _scrollView.getViewport(), true);
        }
        return contents;
    }

    /**
     * The tile holding the saved position, used until the viewport is known.
     */
    private int initialTileIndex() {
        int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);
        for (int i = 0; i < _tiles.size(); ++i) {
            Rect bounds = _tiles.get(i).tile.bounds;
            // Picks the first tile whose far edge passes the saved offset: bottoms 1024 and 2048
            // with offset 1500 give index 1. An offset past every tile gives 0.
            if (isHorizontal() ? offset < bounds.right : offset < bounds.bottom) {
                return i;
            }
        }
        return 0;
    }

    private IContentLifecycle.LifecycleState tileState(boolean visible, boolean near) {
        // Article IN_VIEW gives visible tiles IN_VIEW, near ones NEAR, others FAR; article NEAR
        // gives visible tiles NEAR and others FAR; article FAR makes every tile FAR; any other
        // article state makes tiles OUTSIDE.
        switch (_lifecycleState) {
            case IN_VIEW:
                return visible ? IContentLifecycle.LifecycleState.IN_VIEW
                        : near ? IContentLifecycle.LifecycleState.NEAR : IContentLifecycle.LifecycleState.FAR;
            case NEAR:
                return visible ? IContentLifecycle.LifecycleState.NEAR : IContentLifecycle.LifecycleState.FAR;
            case FAR:
                return IContentLifecycle.LifecycleState.FAR;
            default:
                return IContentLifecycle.LifecycleState.OUTSIDE;
        }
    }

    private void updateTileLifecycles() {
        // After EXIT_FAR, nothing is loaded until setContentLifecycle moves to another state.
        if (_pageLayout == null || _lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            return;
        }
        Rect visibleArea = visibleArea();
        Rect nearArea = null;
        int initialIndex = 0;
        if (visibleArea != null) {
            nearArea = new Rect(visibleArea);
            // Grows the visible area by its own size on each side, so the near area spans three
            // viewports across and three down.
            nearArea.inset(-visibleArea.width(), -visibleArea.height());
        } else {
            // Before the viewport is known, the saved-position tile counts as visible and its
            // direct neighbours as near.
            initialIndex = initialTileIndex();
        }

        List<IContent> visibleTiles = new ArrayList<IContent>();
        for (int i = 0; i < _tiles.size(); ++i) {
            FixedLayoutTileHelper helper = _tiles.get(i);
            boolean visible = visibleArea != null ? Rect.intersects(helper.tile.bounds, visibleArea) : i == initialIndex;
            boolean near = visibleArea != null ? Rect.intersects(helper.tile.bounds, nearArea) : Math.abs(i - initialIndex) <= 1;
            IContentLifecycle.LifecycleState state = tileState(visible, near);

            List<IContent> contents = _tileContent.get(helper);
            if (contents == null) {
                // Tiles without content are skipped while their state's ordinal is below NEAR's,
                // so content creation depends on the enum's declaration order.
                if (state.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    continue;
                }
                contents = createTileContent(helper);
            }
            for (IContent content : contents) {
                // Visible tiles get sub-priority 0, others their distance from initialIndex; once
                // the viewport is known, initialIndex is 0, so tile 3 gets 3.
                applyState(content, state, visible ? 0 : Math.abs(i - initialIndex));
            }
            // The tile view is first in its list when one was created; a tile with only overlays
            // adds nothing to the ready set.
            if (visible && !contents.isEmpty() && contents.get(0) instanceof CrossfadeView) {
                visibleTiles.add(contents.get(0));
            }
        }
        updateReadyHandler(visibleTiles);
    }

    private void applyState(IContent content, IContentLifecycle.LifecycleState state, int subPriority) {
        // The delegate is called only on a change; focus is still rechecked every time, since it
        // also depends on the article's distance.
        if (_contentStates.get(content) != state) {
            _contentStates.put(content, state);
            IContentLifecycle delegate = content.getLifecycleDelegate();
            switch (state) {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    delegate.onNear(subPriority, _windowLocation);
                    break;
                case FAR:
                    delegate.onFar(subPriority, _windowLocation);
                    break;
                default:
                    delegate.onOutside();
                    break;
            }
        }
        updateFocus(content, state);
    }

    /**
     * Content is focused while in view in the focused article.
     */
    private void updateFocus(IContent content, IContentLifecycle.LifecycleState state) {
        // Only IN_VIEW content of the focused article is focused; the delegate's own flag keeps
        // onFocus and onUnfocus from repeating.
        boolean focused = state == IContentLifecycle.LifecycleState.IN_VIEW && _distanceFromFocusArticle == 0;
        IContentLifecycle delegate = content.getLifecycleDelegate();
        if (focused && !delegate.isFocused()) {
            delegate.onFocus();
        } else if (!focused && delegate.isFocused()) {
            delegate.onUnfocus();
        }
    }

    private void updateReadyHandler(List<IContent> visibleTiles) {
        Set<IContent> content = new HashSet<IContent>(visibleTiles);
        // An equal set keeps the existing handler; a different one disables the old handler, so it
        // cannot report stale tiles.
        if (content.equals(_readyHandlerContent)) {
            return;
        }
        if (_readyHandler != null) {
            _readyHandler.setEnabled(false);
        }
        _readyHandlerContent = content;
        // Signals readiness once the visible pages reach the PARTIAL ready state.
        _readyHandler = new ContentReadyHandler(this, visibleTiles, _readyListener, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
    }

    private final ContentReadyHandler.ContentReadyListener _readyListener = new ContentReadyHandler.ContentReadyListener() {
        @Override
        public void onShowContent(Object key) {
            // The key is not used; any ready signal marks the article ready to display.
            setReadyToDisplay(true);
        }

        @Override
        public void onHideContent(Object key) {
            // The previous page stays on screen until the new one is ready.
        }
    };

    private void unloadContent() {
        // The ready handler is disabled first, so it cannot report content being torn down.
        if (_readyHandler != null) {
            _readyHandler.setEnabled(false);
            _readyHandler = null;
            _readyHandlerContent = null;
        }
        for (List<IContent> contents : _tileContent.values()) {
            for (IContent content : contents) {
                // Every created content gets onExitFar, whatever its last state.
                content.getLifecycleDelegate().onExitFar();
            }
        }
        _tileContent.clear();
        _contentStates.clear();
        // Cleared together with the content maps, so overlays are recreated on the next load.
        _createdOverlays.clear();
        for (FixedLayoutTileHelper helper : _tiles) {
            helper.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
        if (_pageLayout != null) {
            // Removes the page layout and all its children from the scroll view.
            _scrollView.removeAllViews();
            _pageLayout = null;
        }
        setReadyToDisplay(false);
    }

    //-------------------------------------------------------------------------------------------
    // AbstractArticleContentViewController
    //-------------------------------------------------------------------------------------------

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        _maxDimensions = maxDimensions;
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        _windowLocation = windowLocation;
        _lifecycleState = lifecycleState;
        if (lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            // EXIT_FAR frees everything; every other state rebuilds the layout if needed, then
            // reassigns tile states.
            unloadContent();
        } else {
            ensureLayout();
            updateTileLifecycles();
        }
    }

    @Override
    void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        // An article losing focus has its collection element persisted in the background; one
        // gaining focus is tracked as opened and viewed.
        if (_distanceFromFocusArticle == 0 && distance != 0) {
            _contentContext.getCollectionElement().backgroundPersist();
        } else if (_distanceFromFocusArticle != distance && distance == 0) {
            onFocus();
        }
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;
        // Rechecks focus for every loaded content at its last applied state.
        for (Map.Entry<IContent, IContentLifecycle.LifecycleState> entry : _contentStates.entrySet()) {
            updateFocus(entry.getKey(), entry.getValue());
        }
    }

    private void onFocus() {
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    @Override
    void setImmediateVisibility(boolean isVisible) {
        _visibleToUser = isVisible;
    }

    @Override
    void onLifecycleUpdateStarting() {
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        // Consumes only the centre location of the window.
        windowSize.consumeCenterLocation();
    }

    /**
     * Adds the loaded content at the location's state; false once something does not fit.
     */
    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        IContentLifecycle.LifecycleState state = location.getLifecycleState();
        // HashMap order is unspecified, so which content fails first can vary.
        for (List<IContent> contents : _tileContent.values()) {
            for (IContent content : contents) {
                // On the first refusal, that content is removed again and false is returned;
                // content added before it stays registered.
                if (!_memoryManager.addContent(content, location, state)) {
                    _memoryManager.removeContent(content, location, state);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    @Override
    void unloadController() {
        _contentContext.getCollectionElement().backgroundPersist();
        // Drops a pending posted lifecycle update before content is unloaded.
        _threadUtils.removeUiThreadRunnable(_updateTileLifecyclesRunnable);
        unloadContent();
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
    }

    //-------------------------------------------------------------------------------------------
    // IOverlayDataStore
    //-------------------------------------------------------------------------------------------

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Keyed by the overlay object; storing again for the same overlay replaces the old data.
        _overlayData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayData.get(overlay);
    }
}
