/*
 * Shows the cards of a collection as a grid whose columns and rows come from a CardMatrix supplied
 * by a CardAdapter. setAdapter collects a distilled template for each layout card template and
 * resets the cached sizes. onMeasure turns the layout's margin and gutter strings into pixels,
 * derives the cell width and height, and then releases a ready latch. The latch is released either
 * at once or after the background executor distills the missing templates and posts back to this
 * view. The view also keeps a per-card cache of HTML web views, which it empties on low-memory and
 * out-of-memory signals and when unload is called.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.browseview.BrowseViewLayoutManager;
import br.com.galvidor.shelf.extra.browseview.CardAdapter;
import br.com.galvidor.shelf.extra.collectionview.view.DpsRecyclerView;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.UiUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class BrowseView extends DpsRecyclerView {

    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject DeviceUtils _deviceUtils;
    @Inject MemoryManager _memoryManager;

    /**
     * Stays null until setAdapter; while it is null, onMeasure reports a size of 0x0.
     */
    CardMatrix _matrix = null;
    private CollectionElement _collectionElement = null;
    /**
     * A value of -1 means not computed yet. The pixel getters fill this field and the two below
     * lazily from the layout, and resetView puts them back to -1.
     */
    private int _lateralMarginPx = -1;
    /**
     * Set in onMeasure to half of the leftover width pixels when there is a lateral margin to
     * absorb them.
     */
    private int _lateralErrorPx = 0;
    private int _topMarginPx = -1;
    private int _gutterPx = -1;
    private Collection _collection = null;
    /**
     * Remains 0 until onMeasure runs with a matrix, and the ready latch is not released while it
     * is 0.
     */
    private int _cellWidth = 0;
    /**
     * A value of -1 means the ratio has not been read from the layout yet.
     */
    private float _cellAspectRatio = -1f;
    private BrowseViewLayoutManager _layoutManager;

    /**
     * Keyed by card template index. The same array is handed to the adapter, and the distill
     * runnable passes each stored entry back to CardTemplate.distill.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
    private HashMap<Card,HtmlCardWebView> _cachedDynamicBanners = new HashMap<Card, HtmlCardWebView>();

    /**
     * Released once the cell size is known and every template is distilled. resetView swaps in a
     * new latch only after this one has been released, so callers should fetch it again through
     * getReadyLatch after a new adapter is set.
     */
    private CountDownLatch _readyLatch = new CountDownLatch(1);
    private boolean _isOnFocus = false;
    private DisplayMetrics _displayMetrics;
    private Context _context;
    private boolean _isDistilled = false;

    //region Runnables
    private final Runnable _invalidateAndReady = new Runnable() {
        @Override
        public void run() {
            // Posted to the UI thread by the distill runnable, so the release happens there after
            // _isDistilled is already true.
            _readyLatch.countDown();
        }
    };

    private final Runnable _distillTemplatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the background executor. It reads the cell size, margins and gutter that
            // onMeasure already cached, so it is only scheduled from onMeasure once the cell width
            // is positive.
            for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
                CardTemplate template = layoutTemplate.getCardTemplate();
                template.distill(_distilledTemplates.get(template.getIndex()), getCellWidth(),
                        getCellHeight(), getLateralMarginPx(getMeasuredWidth()), getGutterPx(getMeasuredWidth()),
                        _matrix.getWidth(), _displayMetrics, _matrix, _deviceUtils.getUsableScreenDimensions(_context));
            }
            _isDistilled = true;
            post(_invalidateAndReady);
        }
    };
    //endregion

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;

        // Injection has to come before the next lines, which dereference _memoryManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _displayMetrics = context.getResources().getDisplayMetrics();
        // One handler is shared by both signals and empties the web view cache; unload removes it
        // from both.
        _memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
    }

    @Override
    protected boolean canScrollVertically() {
        // Requires setLayoutManager to have been called first, because _layoutManager is only
        // assigned there.
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll(){
        _collectionEvents.trackScroll(_collectionElement);
    }

    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
        // Any layout manager other than a BrowseViewLayoutManager fails this cast with a
        // ClassCastException.
        _layoutManager = (BrowseViewLayoutManager) layout;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {

        // The adapter must be a CardAdapter; the matrix, collection element and collection all
        // come from it.
        _matrix = ((CardAdapter) adapter).getCardMatrix();
        _collectionElement = ((CardAdapter) adapter).getCollectionElement();
        _collection = ((CardAdapter) adapter).getCollection();
        // Starts as true and turns false as soon as any template lacks a distilled form for this
        // matrix and the usable screen size.
        _isDistilled = true;

        for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate template = layoutTemplate.getCardTemplate();
            if(template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))){
                _distilledTemplates.put(template.getIndex(), template.getDistilled(
                        _matrix, _deviceUtils.getUsableScreenDimensions(_context)));
            }else{
                _isDistilled = false;
                // An empty placeholder keeps the index populated so the adapter can look it up,
                // and the distill runnable later passes it to distill.
                _distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
            }
        }
        ((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);
        // Runs before the superclass attaches the adapter, so the next measure recomputes margins
        // and cell size for the new collection and the latch can be released again.
        resetView();
        super.setAdapter(adapter);
    }

    public void setIsOnFocus(boolean isFocused){
        this._isOnFocus = isFocused;
    }

    public boolean getIsOnFocus(){
        return this._isOnFocus;
    }

    public int getLateralMarginPx() {
        return getLateralMarginPx(getMeasuredWidth());
    }

    public int getTopMarginPx(){
        return getTopMarginPx(getMeasuredHeight());
    }

    public int getGutterPx() {
        return getGutterPx(getMeasuredWidth());
    }

    /**
     * Converts the layout's lateral margin string to pixels relative to measuredWidth once and
     * then reuses the cached value. Returns -1 while no collection is set, and keeps returning 0
     * after onMeasure has forced the margin to 0.
     */
    private int getLateralMarginPx(int measuredWidth) {
        if ((_collection != null) && (_lateralMarginPx == -1)) {
            _lateralMarginPx = UiUtils.dimensionalStringToPx(
                    _collection.getLayout().getLateralMargin(), 0,
                    measuredWidth, _displayMetrics);
        }

        return _lateralMarginPx;
    }

    /**
     * Caches the same way as the lateral margin, relative to the length passed in; onMeasure
     * passes the width rather than the height.
     */
    private int getTopMarginPx(int measuredHeight) {
        if((_collection != null) && (_topMarginPx == - 1)){
            _topMarginPx = UiUtils.dimensionalStringToPx(
                    _collection.getLayout().getTopMargin(), 0,
                    measuredHeight, _displayMetrics);
        }

        return _topMarginPx;
    }

    private int getGutterPx(int measuredWidth) {
        if ((_collection != null) && (_gutterPx == -1)) {
            _gutterPx = UiUtils.dimensionalStringToPx(
                    _collection.getLayout().getGutter(), 0,
                    measuredWidth, _displayMetrics);
        }

        return _gutterPx;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public int getCellsPerLine(){
        return _matrix.getWidth();
    }

    /**
     * Read from the layout once and cached; stays -1 while no collection is set.
     */
    public float getCellAspectRatio() {
        if ((_collection != null) && (_cellAspectRatio == -1f)) {
            _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }

        return _cellAspectRatio;
    }

    public int getCellHeight() {
        // The cast truncates toward zero. For example, a cell width of 300 with an aspect ratio of
        // 0.75 gives 400.
        return (int) (_cellWidth / getCellAspectRatio());
    }

    private void resetView() {
        // A new latch is only needed once the old one has been released; a latch that has not been
        // released is kept so threads already waiting on it are still released.
        if (_readyLatch.getCount() == 0) {
            _readyLatch = new CountDownLatch(1);
        }

        _lateralMarginPx = -1;
        _topMarginPx = -1;
        _gutterPx = -1;
        _cellWidth = 0;
        _cellAspectRatio = -1f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Never intercepts, so touch events are always passed on to the card child views.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both stay 0, giving a 0x0 view, until an adapter has supplied a matrix.
        int viewWidth = 0;
        int viewHeight = 0;

        if (_matrix != null) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

            // Compute our pixel dimensions based on our spec.
            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    viewWidth = widthSize;
                    break;

                default:
                    // With an UNSPECIFIED width each column is given 100 px; the dead space below
                    // is still computed from widthSize.
                    viewWidth = _matrix.getWidth() * 100;
            }

            // Figure out cell width.
            int deadSpace = calculateDeadSpace(widthSize);

            // Dead space is both lateral margins plus one gutter between each pair of columns. If
            // it leaves less than one pixel per column, margin and gutter are forced to 0 and stay
            // cached as 0, so the dead space is recomputed as 0. Example: width 1000, 4 columns,
            // margin 400 and gutter 100 give 800 + 300 = 1100, which is more than 996.
            if (deadSpace > widthSize - _matrix.getWidth()) {
                _lateralMarginPx = 0;
                _gutterPx = 0;

                deadSpace = calculateDeadSpace(widthSize);

                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");

                if (widthSize < _matrix.getWidth()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }

            // Int division will truncate, so some pixels can be left over.
            _cellWidth = (viewWidth - deadSpace) / _matrix.getWidth();

            // We don't want any remaining pixels to go to waste, so we need to adjust either the
            // width of this view or the lateral margin.
            int error = viewWidth - (_cellWidth * _matrix.getWidth() + deadSpace);

            // Example: width 1000, 3 columns, margin 20 and gutter 10 give dead space 60, cell
            // width 940 / 3 = 313, and error 1000 - (939 + 60) = 1. With a positive margin each
            // side gets 1 / 2 = 0 extra pixels; without one the view shrinks to 999.
            if (error != 0) {
                // We prefer to adjust the lateral margin if we can.
                if (getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
                    // Split the leftover between both sides.
                    _lateralErrorPx = error / 2;
                } else {  // we need to adjust the total width of this view.
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
                    // Shrinks the measured width so the cells plus the dead space fill it exactly.
                    viewWidth -= error;
                }
            }

            // the top margin is also computed from the width size.
            int desiredHeight = getTopMarginPx(widthSize) + getGutterPx(widthSize) * _matrix.getHeight() +
                    getCellHeight() * _matrix.getHeight();

            // The desired height is the top margin plus one gutter and one cell height per row;
            // for example, 20 + 2 × 10 + 2 × 400 = 840. EXACTLY ignores this value and AT_MOST
            // caps it.
            switch (heightMode) {
                case MeasureSpec.EXACTLY:
                    viewHeight = heightSize;
                    break;

                case MeasureSpec.AT_MOST:
                    viewHeight = Math.min(desiredHeight, heightSize);
                    break;

                default:
                    viewHeight = desiredHeight;
                    break;
            }

            // Inform people that we are ready to get our cells.
            if ((_readyLatch.getCount() > 0) && (_cellWidth > 0)) {
                // The latch is released only while it is unreleased and the cell width is
                // positive. When templates still need distilling, the release is left to the
                // background runnable, which posts it back to this view.
                if (_isDistilled) {
                    _readyLatch.countDown();
                } else {
                    // Runs off the UI thread; the margins, gutter and cell size it reads were
                    // cached just above.
                    _executor.execute(_distillTemplatesRunnable);
                }
            }
        }

        // Called on every path, as View.onMeasure requires, including when no matrix is set.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Counts two lateral margins and one gutter fewer than the columns; for example, 4 columns
     * with margin 16 and gutter 8 give 32 + 24 = 56.
     */
    private int calculateDeadSpace(int width) {
        //compute the dead space for the width of the view
        return getLateralMarginPx(width) * 2 + getGutterPx(width) * (_matrix.getWidth() - 1);
    }

    public Collection getCollection() {
        return _collection;
    }

    public HtmlCardWebView getCachedWebview(Card card){
        // Returns null for a card with no cached web view, including after a low-memory clear.
        return _cachedDynamicBanners.get(card);
    }

    public void addCachedWebview(Card card, HtmlCardWebView webView){
        // Under low memory the whole cache is emptied and this web view is not stored.
        if (_memoryManager.isLowMemory()) {
            clearCache();
        } else{
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%d).addCachedWebView(%d)", hashCode(), webView.hashCode());
            _cachedDynamicBanners.put(card, webView);
        }
    }

    public void unload()
    {
        // Detaches the handler added in the constructor so the memory signals stop reaching this
        // view.
        _memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
        //Call the adapter to destroy dynamic banners cached
        final CardAdapter adapter = (CardAdapter)getAdapter();
        if(adapter != null){
            // The adapter destroys its cached dynamic banners before the local map is cleared.
            adapter.destroyAdapter();
        }
        clearCache();
    }

    private void clearCache() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%d).clearCache", hashCode());

        if(!_cachedDynamicBanners.isEmpty()){
            _cachedDynamicBanners.clear();
        }
    }

    /**
     * Shared by both memory signals. Clearing only drops this map's references to the web views.
     */
    private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            clearCache();
        }
    };
}
