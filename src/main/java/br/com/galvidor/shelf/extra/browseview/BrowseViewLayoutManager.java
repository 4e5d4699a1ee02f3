package br.com.galvidor.shelf.extra.browseview;

import android.os.Trace;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.BannerEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.browseview.view.CardView;
import br.com.galvidor.shelf.extra.browseview.view.HtmlCardView;
import br.com.galvidor.shelf.extra.collectionview.controller.BrowseViewController;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LayoutManager that lays out the cards of a {@link RecyclerView} in a grid
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    // Dependencies
    private final BackgroundExecutor _executor;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;
    private final NetworkUtils _networkUtils;
    private final ThreadUtils _threadUtils;

    BrowseView _browseView = null;
    CardMatrix _cardMatrix = null;

    // Scrolling related
    int _startingRowPx = 0;
    int _browseViewMaxHeight = -1;
    AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    AtomicBoolean _isUserNotifiedOfNoInternet = new AtomicBoolean(false);
    ProgressBar _progressBar = null;

    // Keep track of whether the cards were on focus and whether the BrowseView was on focus during the last layout pass
    boolean _isOnFocusDuringLastLayoutPass = false;
    SparseBooleanArray _isCardFocusedDuringLastLayoutPass = null;
    HashSet<HtmlCardView> _htmlCardViewsShownInCurrentLayoutPass = null;

    /**
     * Recalculates the max height when cards are added
     */
    private final Signal.Handler<Integer> _dataSetChangedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(Integer data) {
            recalculateBrowseViewMaxHeight();
        }
    };

    /**
     * Handler to manage network changes
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            // Try asynchronously to load more elements if we have an Internet connection
            if (_networkUtils.isOnline()) {
                _isUserNotifiedOfNoInternet.set(false);
                prefetchMoreElementsIfNecessary();
            }
        }
    };

    //====================================================================
    // Constructors
    //====================================================================

    /**
     * Initializes the layout manager with the injected dependencies
     */
    public BrowseViewLayoutManager(ThreadUtils threadUtils,
								   BackgroundExecutor executor,
								   NetworkUtils networkUtils,
								   CollectionEvents collectionEvents,
								   ArticleEvents articleEvents,
								   BannerEvents bannerEvents,
								   BrowseViewController controller)
	{
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
    }

    //====================================================================
    // RecyclerView.LayoutManager Methods
    //====================================================================

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Cast the recycler view
        _browseView = (BrowseView) view;

        // Register to receive network changes
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Unregister from network changes
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Clean up the old adapter
        if (oldAdapter != null) {
            // Remove the signal handler from the old matrix
            CardMatrix oldMatrix = ((CardAdapter) oldAdapter).getCardMatrix();
            if (oldMatrix != null) {
                oldMatrix.getCardsAddedSignal().remove(_dataSetChangedHandler);
            }
        }

        // Update the card matrix
        _cardMatrix = ((CardAdapter) newAdapter).getCardMatrix();

        super.onAdapterChanged(oldAdapter, newAdapter);

        // Add the signal handler
        _cardMatrix.getCardsAddedSignal().add(_dataSetChangedHandler);

        _startingRowPx = 0;
        _browseViewMaxHeight = -1;
    }

    @Override
    public boolean canScrollVertically() {
        return _browseView != null && getBrowseViewMaxHeight() > getVerticalSpace();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return Math.max(getBrowseViewMaxHeight(), getVerticalSpace());
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getVerticalSpace();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _startingRowPx;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Detach all views before we execute a layout pass
        detachAndScrapAttachedViews(recycler);

        // Do nothing if we have no data to display
        if (_cardMatrix == null || _cardMatrix.getCount() == 0) {
            return;
        }

        fillGrid(recycler, state);

        // Notify the controller that the layout has finished
        _controller.onLayoutManagerLayoutChildrenFinished();
    }

    /**
     * Completely fills the grid recalculating locations of all elements on the grid
     */
    void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Trace.beginSection("fillGrid");

        // Here we will keep track of the first index we want on the top of the browse view
        int endingRowPx = _startingRowPx + getVerticalSpace();
        if (endingRowPx <= _startingRowPx) {
            // Early exit; we don't have space to draw
            return;
        }

        // Calculate the first and last rows and columns that we should display
        int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        // Rows are clamped to the matrix, so endRow can fall below startRow when scrolled past the
        // data; the row loop then draws nothing and only the progress bar logic runs.
        int endRow = Math.min(getMatrixRow(endingRowPx), _cardMatrix.getHeight() - 1);
        // startRow was already clamped with Math.max(..., 0), so this guard cannot trigger as
        // written.
        if (startRow < 0) {
            // This means something is wrong with our scrolling and we should abort so we don't crash the
            // entire app
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "startRow (%s) should not be negative", startRow);
            return;
        }


        // Screen focus
        SparseBooleanArray isViewDisplayed = new SparseBooleanArray();
        // The adapter is expected to hold one more item than there are cards, and the last
        // position is used for the progress bar view; lastIndex is that slot.
        int lastIndex = _browseView.getAdapter().getItemCount() - 1;
        boolean isOnFocus = _browseView.getIsOnFocus();
        // When focus returns, the previous focus cache is replaced with an empty array so every
        // visible card is treated as newly focused and gets an impression and a focus event.
        if (isOnFocus && !_isOnFocusDuringLastLayoutPass) {
            // The screen was not on focus during the last layout pass, so there are no cards
            // that were on focus during that layout pass
            _isCardFocusedDuringLastLayoutPass = new SparseBooleanArray();
        }
        SparseBooleanArray isCardFocusedDuringCurrentLayoutPass = new SparseBooleanArray();

        // Build a sparse cache of all child views
        SparseArray<View> viewCache = new SparseArray<>(getChildCount());
        int i;
        for (i = 0; i < getChildCount(); i++) {
            // Add them to the sparse array cache
            View v = getChildAt(i);
            if (v instanceof CardView) {
                CardView child = (CardView) v;
                // Cached views are keyed by adapter position, taken from the card's index in the
                // matrix, so the row/column loop below can find them again by the same key.
                int position = _cardMatrix.getCardIndex(child.getCard());
                viewCache.put(position, v);
            } else if (v instanceof ProgressBar) {
                viewCache.put(lastIndex, v);
            }
        }

        // Detach all views in the sparse array cache
        for (i = 0; i < viewCache.size(); i++) {
            // Views are detached rather than removed so they can be reattached cheaply with
            // attachView if they stay on screen; any still cached at the end are recycled.
            detachView(viewCache.valueAt(i));
        }

        // Get measurements
        int lateralMarginPx = _browseView.getLateralMarginPx();
        int topMarginPx = _browseView.getTopMarginPx();
        int gutterPx = _browseView.getGutterPx();
        int cellWidth = _browseView.getCellWidth();
        int cellHeight = _browseView.getCellHeight();

        // Keep track of the HtmlCardViews that are shown in the last and current layout pass
        HashSet<HtmlCardView> htmlCardViewsShowedInLastLayoutPass = _htmlCardViewsShownInCurrentLayoutPass;
        _htmlCardViewsShownInCurrentLayoutPass = new HashSet<>();

        // Loop through all rows and columns that we want to draw
        for (int matrixRow = startRow; matrixRow <= endRow; matrixRow++) {
            for (int matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); matrixColumn++) {
                Card card = _cardMatrix.get(matrixRow, matrixColumn);

                // Don't draw null cards, because there is nothing to draw
                if (card == null) {
                    continue;
                }

                // If the card is not null, find it in the sparse array cache
                int adapterIndex = _cardMatrix.getCardIndex(card);
                // A card spanning several cells is returned for each of them; the index lookup
                // plus isViewDisplayed makes sure it is laid out only once.
                View view = viewCache.get(adapterIndex);

                // Skip if the card is already in display
                if (isViewDisplayed.get(adapterIndex)) {
                    continue;
                }

                // Reuse the view if possible
                if (view == null && adapterIndex < _browseView.getAdapter().getItemCount()) {
                    // The adapter count can run ahead of the RecyclerView state while a data
                    // change is pending; asking the recycler for a position past
                    // state.getItemCount() would throw.
                    if (adapterIndex >= state.getItemCount()) {
                        // The recycler view may try to draw a view at a position that doesn't exist yet,
                        // so stop filling this row so we don't crash
                        break;
                    }

                    // Reuse view will either return the view or create a new one if one can't be found
                    View rawView = recycler.getViewForPosition(adapterIndex);
                    if (rawView instanceof  CardView) {
                        view = rawView;

                        // Attach the view for a measure pass
                        // We only want the item view to be as wide as the RecyclerView, but the height can be
                        // whatever the card renders
                        addView(view);
                        // Width is capped at the RecyclerView width with AT_MOST, and the height
                        // spec of 0 comes from measureChildWithMargins' used-width argument, so
                        // the card picks its own height.
                        measureChildWithMargins(view, View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                        int topMargin = 0;
                        int leftMargin = 0;
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        if (params instanceof RecyclerView.LayoutParams) {
                            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) params;
                            topMargin = layoutParams.topMargin;
                            leftMargin = layoutParams.leftMargin;
                        }

                        int left, top, right, bottom;
                        // A template width of -1 marks a card that ignores the lateral margin, so
                        // it starts at the left edge plus its own margin.
                        if (card.getTemplate().getWidth() == -1) {
                            left = leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                        } else {
                            left = lateralMarginPx + leftMargin +
                                    card.getLocation().column * (gutterPx + cellWidth);
                        }
                        // Vertical position is the card's row times the row pitch, shifted by the
                        // scroll offset. For example topMargin 20, gutter 10, cellHeight 200, row
                        // 2 and scroll 150 give 20 + 2 * 210 - 150 = 290.
                        top = topMarginPx + topMargin +
                                card.getLocation().row * (gutterPx + cellHeight) -
                                _startingRowPx;
                        right = left + view.getMeasuredWidth();
                        bottom = top + view.getMeasuredHeight();
                        layoutDecorated(view, left, top, right, bottom);
                    }
                } else if (view != null) {
                    // The card already had a view from the last pass; reattaching it and dropping
                    // it from the cache keeps it from being recycled at the end.
                    attachView(view);
                    viewCache.remove(adapterIndex);
                }

                // Mark this item as displayed in order to avoid drawing the same item twice
                isViewDisplayed.put(adapterIndex, true);

                // Take care of screen focus management
                if (isOnFocus) {
                    // Did the screen focus change?
                    // If the screen was in focus during the last layout pass, then we can find the card
                    // in the isCardFocusedDuringLastLayoutPass cache
                    if (!_isCardFocusedDuringLastLayoutPass.get(adapterIndex)) {
                        // The card was not focused during the last layout pass (or screen was in focus but card had
                        // not been rendered yet)

                        // Track the card impression
                        trackImpression(card);

                        // Fire the focus on event
                        if (view instanceof HtmlCardView) {
                            ((HtmlCardView) view).setOnFocus(isOnFocus);
                        }
                    }

                    // The card was focused during this layout pass
                    isCardFocusedDuringCurrentLayoutPass.put(adapterIndex, true);
                }

                // If the view is an HtmlCardView, mark it as shown in the current layout pass
                if (view instanceof HtmlCardView) {
                    // Only HtmlCardViews are tracked, because they are the only views that get
                    // focus callbacks. The set holds strong references until onUnfocus clears it.
                    _htmlCardViewsShownInCurrentLayoutPass.add((HtmlCardView) view);
                }

            }
        }

        // Fire the onFocus(false) for the card views that were shown on the last layout pass but aren't
        // showing in the current layout pass
        if (htmlCardViewsShowedInLastLayoutPass != null) {
            for (HtmlCardView viewFromLastLayoutPass : htmlCardViewsShowedInLastLayoutPass) {
                if (viewFromLastLayoutPass != null && (_htmlCardViewsShownInCurrentLayoutPass == null || !_htmlCardViewsShownInCurrentLayoutPass.contains(viewFromLastLayoutPass))) {
                    viewFromLastLayoutPass.setOnFocus(false);
                }
            }
        }

        // Calculate if we see the progress bar in this layout pass
        int progressBarYLocation = topMarginPx + _cardMatrix.getHeight() * (gutterPx + cellHeight);

        // Layout the progress bar if it can be shown
        if (progressBarYLocation < endingRowPx) {
            // The bar is only shown while a load-more request is in flight. Otherwise, reaching
            // the end while offline shows the toast once, guarded by the compareAndSet.
            if (_isLoadMoreRequested.get()) {
                View v = viewCache.get(lastIndex); // Index of _progressBar
                if (v instanceof ProgressBar) {
                    attachView(v);
                    viewCache.remove(lastIndex);
                } else {
                    View progressBarView = recycler.getViewForPosition(lastIndex);
                    if (progressBarView instanceof ProgressBar) {
                        _progressBar = (ProgressBar) progressBarView;

                        // Attach the progress bar
                        _progressBar.setVisibility(View.VISIBLE);
                        addView(_progressBar);
                        measureChildWithMargins(_progressBar, View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                        // Layout progress bar
                        int left, top, right, bottom;
                        left = 0;
                        top = _cardMatrix.getHeight() * (gutterPx + cellHeight) + topMarginPx - _startingRowPx;
                        right = _browseView.getWidth();
                        // The bar is a quarter of a cell high, which matches the offset
                        // scrollVerticallyBy leaves visible when more elements can be loaded.
                        bottom = top + _browseView.getCellHeight() / 4;
                        layoutDecorated(_progressBar, left, top, right, bottom);
                    }
                }
                // This marks the bar's slot as displayed whether or not a ProgressBar was actually
                // obtained.
                isViewDisplayed.put(lastIndex, true);
            } else if (!_networkUtils.isOnline() && _isUserNotifiedOfNoInternet.compareAndSet(false, true)) {
                // Just notify the user if he/she is able to see the end of the list, we don't have Internet, and
                // we haven't already notified the user
                DpsLog.toast(DpsLogCategory.BROWSE_VIEW, "No internet connection");
            }
        }

        // Only thing left in viewCache should be views that we could reuse, but didn't, so they'd be
        // better off in the recycler
        for (i = 0; i < viewCache.size(); i++) {
            // Anything still cached was on screen last pass but not this one, so it goes back to
            // the recycler for reuse.
            recycler.recycleView(viewCache.valueAt(i));
        }

        // Keep track of the cards that were on focus during the current layout pass
        _isCardFocusedDuringLastLayoutPass = isCardFocusedDuringCurrentLayoutPass;
        // The current pass becomes the baseline for the next pass's focus checks; onUnfocus clears
        // both fields.
        _isOnFocusDuringLastLayoutPass = isOnFocus;

        // Attempt to prefetch more elements asynchronously if necessary
        // Either the user navigated to the bottom of the list or the screen resized and we ended up at the
        // bottom of the list
        prefetchMoreElementsIfNecessary();

        Trace.endSection();
    }

    /**
     * This method will track the impression for the given card
     *
     * @param c The card about which we're tracking its impression
     */
    private void trackImpression(final Card c) {
        // Impression tracking runs on the background executor so analytics work stays off the
        // layout pass.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Get the content element
                ContentElement<?> contentElement = c.getContentElement();
                CollectionElement collectionElement = c.getCollectionElement();

                // Track the impression based on the type of the content element
                if (contentElement instanceof Article) {
                    _articleEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Banner || contentElement instanceof DynamicBanner) {
                    _bannerEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Collection) {
                    _collectionEvents.trackImpression(collectionElement);
                }
            }
        });
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Nothing to scroll without children
        if (getChildCount() == 0) {
            return 0;
        }

        // Scroll position never goes above 0. Row detection below uses this clamped position.
        int newStartingRowPx = Math.max(0, _startingRowPx + dy);

        boolean topRowReached = getMatrixRow(newStartingRowPx) <= 0;

        int endingRowPx = newStartingRowPx + getVerticalSpace();
        boolean bottomRowReached = getMatrixRow(endingRowPx) >= _cardMatrix.getHeight() - 1;

        int delta;
        if (dy > 0) { // Scrolling downwards
            if (bottomRowReached) {
                // This offset is zero or negative once the viewport bottom is at or past the
                // content height. Taking max with -dy means it never scrolls further down than
                // requested.
                int bottomOffset = _startingRowPx + getVerticalSpace() - getBrowseViewMaxHeight();
                if (canLoadMoreElements()) {
                    // If we're allowing the user to drag up for more elements to be loaded, show only a portion of the progress bar
                    bottomOffset -= _browseView.getCellHeight() / 4;
                }

                delta = Math.max(-dy, bottomOffset);
            } else {
                // Children are offset in the opposite direction of dy, so we negate it
                delta = -dy;
            }
        } else { // Scrolling upwards
            if (topRowReached) {
                // Limit how far up we scroll
                delta = Math.min(-dy, _startingRowPx);
            } else {
                // Children are offset in the opposite direction of dy, so we negate it
                delta = -dy;
            }
        }

        // Keep track of the starting row using the delta
        _startingRowPx = _startingRowPx - delta;
        endingRowPx = endingRowPx - delta;

        // Offset and fill the grid
        offsetChildrenVertical(delta);
        fillGrid(recycler, state);

        // Because we may go beyond the limitations of the data, we will just return the specified dy
        // anyway if we add more data to the recycler view
        // otherwise, we will return the delta
        return dy > 0 && canLoadMoreElements() ? dy : -delta;
    }

    //====================================================================
    // Accessibility
    //====================================================================

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (getChildCount() > 0) {
            final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setFromIndex(findFirstVisibleItemPosition());
            record.setToIndex(findLastVisibleItemPosition());
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler, RecyclerView.State state, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(recycler, state, event);
        AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);

        if (record != null) {
            RecyclerView.Adapter adapter = _browseView.getAdapter();
            if (adapter != null) {
                // The adapter count includes the progress bar slot, so one is subtracted to report
                // cards only.
                record.setItemCount(adapter.getItemCount() - 1);
            }
        }
    }

    //====================================================================
    // Layout Manager Specific Methods
    //====================================================================

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // Don't allow RecyclerView to manage focus
        return true;
    }

    /**
     * Screen and card focus events should be fired manually; do that here
     */
    public void onFocus() {
        // Fill the grid using the recycler if we are on focus
        requestLayout();
    }

    /**
     * Sends focus-off to every HtmlCardView shown in the last pass and resets the focus baselines
     * so the next focused layout fires focus and impressions again.
     */
    public void onUnfocus() {
        // Fire the onFocus(false) for the card views that were shown on the last layout pass
        if (_htmlCardViewsShownInCurrentLayoutPass != null) {
            for (HtmlCardView viewShowedInLastLayoutPass : _htmlCardViewsShownInCurrentLayoutPass) {
                if (viewShowedInLastLayoutPass != null) {
                    viewShowedInLastLayoutPass.setOnFocus(false);
                }
            }

            // Release the hard reference to these card views
            _htmlCardViewsShownInCurrentLayoutPass = null;
        }

        // Ensure to purge all information from the last layout pass
        _isCardFocusedDuringLastLayoutPass = null;
        _isOnFocusDuringLastLayoutPass = false;
    }

    /**
     * Checks if we can load more elements
     *
     * @return True if we can load more elements, false otherwise
     */
    private boolean canLoadMoreElements() {
        ISignalingPagedChunk elements = _browseView.getCollection().getLeadingChunk();
        return elements != null && !elements.isComplete();
    }

    /**
     * An optimization that will preload more elements in the collection when/if needed
     */
    private void prefetchMoreElementsIfNecessary() {
        // Trigger the async prefetch if it is necessary
        // A load more operation already running is detected through the collection's current state changing operation
        int endingRowPx = _startingRowPx + getVerticalSpace();
        final Collection c = _browseView.getCollection();
        if (c != null) {
            final ISignalingPagedChunk elements = c.getLeadingChunk();
            if (elements != null &&
                    !_isUserNotifiedOfNoInternet.get() && // Only fetch more elements if we haven't notified the user of the lack of Internet connection
                    endingRowPx > getBrowseViewMaxHeight() - getVerticalSpace() * 4 &&
                    !elements.isComplete() &&
                    !(c.getCurrentStateChangingOperation() instanceof CollectionLoadMoreElementsOperation) &&
                    _isLoadMoreRequested.compareAndSet(false, true)) {

                // Execute asynchronously
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Load more elements
                        // and wait for the operation to complete on a background thread
                        CollectionLoadMoreElementsOperation op = c.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (op == null) {
                            _isLoadMoreRequested.set(false);
                        } else if (op != null) {
                            try {
                                op.waitForCompletion();
                            } catch (OperationException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation exception: %s", e.getMessage());
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation interrupted: %s", e.getMessage());
                                e.printStackTrace();
                            } finally {
                                // The flag is cleared whether the operation succeeded, failed or
                                // was interrupted, so a later layout pass can try again.
                                _isLoadMoreRequested.set(false);

                                // Hide progress bar
                                if (_progressBar != null) {
                                    // View visibility must change on the UI thread because this
                                    // code runs on the executor.
                                    _threadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        } else { // Hide progress bar
                            _isLoadMoreRequested.set(false);

                            if (_progressBar != null) {
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the top left most item
     *
     * @return The position of the top left most item or -1
     */
    private int findFirstVisibleItemPosition() {
        // Calculate the first row that we should display
        int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        // This returns the leftmost card in the top visible row, or -1 when that row holds no
        // cards.
        for (int matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); matrixColumn++) {
            Card card = _cardMatrix.get(startRow, matrixColumn);

            if (card != null) {
                return _cardMatrix.getCardIndex(card);
            }
        }

        // We didn't find anything
        return -1;
    }

    /**
     * Find the last bottom right most item
     *
     * @return The position of the bottom right most item or -1
     */
    private int findLastVisibleItemPosition() {
        // The bottom row is clamped to the last matrix row so the lookup stays in bounds when
        // scrolled past the data.
        int endRow = Math.min(getMatrixRow(_startingRowPx + getVerticalSpace()), _cardMatrix.getHeight() - 1);
        for (int matrixColumn = _cardMatrix.getWidth() - 1; matrixColumn >= 0; matrixColumn--) {
            Card card = _cardMatrix.get(endRow, matrixColumn);
            if (card != null) {
                return _cardMatrix.getCardIndex(card);
            }
        }

        // We didn't find anything
        return -1;
    }

    //====================================================================
    // Private Helper Methods
    //====================================================================

    /**
     * Gets the vertical space we have to draw the cards
     * (layout height minus padding)
     **/
    private int getVerticalSpace() {
        // Height minus vertical padding. This is 0 before the first measure, which makes fillGrid
        // exit early.
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Gets the matrix row for a pixel Y
     *
     * @param pixelY The pixel Y
     * @return The row that corresponds to the pixel Y
     */
    private int getMatrixRow(int pixelY) {
        // Half a gutter is added before dividing, so a pixel in the upper half of a gutter maps to
        // the row below. For example topMargin 20, gutter 10, cell 200 and y 225 give (225 - 20 +
        // 5) / 210 = 1.
        return (int) ((pixelY - _browseView.getTopMarginPx() + 0.5 * _browseView.getGutterPx()) / (_browseView.getCellHeight() + _browseView.getGutterPx()));
    }

    /**
     * Calculates the browseview's max height
     */
    private void recalculateBrowseViewMaxHeight() {
        if (_browseView != null) {
            // Height is the top margin plus one cell and one gutter per row. For example 20 + 5 *
            // (10 + 200) = 1070. This is recalculated each time cards are added.
            _browseViewMaxHeight = _browseView.getTopMarginPx() +
                    _browseView.getGutterPx() * _cardMatrix.getHeight() +
                    _browseView.getCellHeight() * _cardMatrix.getHeight();
        }
    }

    /**
     * Gets the calculated BrowseView max height
     * If there is still no browse view max height, calculate it
     * @return The browse view max height
     */
    private int getBrowseViewMaxHeight() {
        // -1 means not yet computed; onAdapterChanged resets it so a new matrix is measured
        // lazily.
        if (_browseViewMaxHeight == -1 && _browseView != null && _cardMatrix != null) {
            recalculateBrowseViewMaxHeight();
        }
        return _browseViewMaxHeight;
    }
}
