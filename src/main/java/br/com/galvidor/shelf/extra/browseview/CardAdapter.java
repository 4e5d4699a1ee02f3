package br.com.galvidor.shelf.extra.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.browseview.view.CardView;
import br.com.galvidor.shelf.extra.browseview.view.HtmlCardView;
import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adapter for the CardMatrix. It takes the raw data and generates cards on the fly
 * to supply to the BrowseView.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * Cards live in this matrix; the adapter reads from it on each bind and view-type lookup and
     * never stores card copies.
     */
    private final CardMatrix _cardMatrix;
    private final CollectionContext _collectionContext;
    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final ThreadUtils _threadUtils;
    private final ViewFactory _viewFactory;
    /**
     * Cached card count; it only moves forward when the cards-added signal is handled, so
     * RecyclerView sees inserts through notifications rather than silent growth.
     */
    private int _count = 0;
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private boolean _isDestroyed = false;
    /**
     * Weakly held so that holders dropped by RecyclerView can be collected; destroyAdapter walks
     * whatever is still alive.
     */
    private final Set<ViewHolder> _viewHolders =
            Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());
    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Notifies positions from the old count up to and including data. If data is 5
                    // and _count is 3, positions 3, 4 and 5 are reported as inserted. The count is
                    // then reread from the matrix, not taken from data.
                    for(int i=_count;i<=data;i++) {
                        notifyItemInserted(i);
                    }
                    _count = _cardMatrix.getCount();
                }
            });
        }
    };

    public CardAdapter(CardMatrix cardMatrix, CollectionContext collectionContext,
                       CollectionElement collectionElement,
                       Collection collection, ThreadUtils threadUtils, ViewFactory viewFactory) {
        if (cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }
        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
        _count = _cardMatrix.getCount();
        // The handler stays registered on the matrix signal; destroyAdapter does not remove it.
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    /**
     * Only clears the card from live CardViews; later create and bind calls still go ahead and
     * just log.
     */
    public void destroyAdapter() {
        _isDestroyed = true;
        for (ViewHolder viewHolder : _viewHolders) {
            if (viewHolder != null && viewHolder.itemView instanceof CardView) {
                //dereference from the cards so we don't leak memory.
                ((CardView)viewHolder.itemView).setCard(null);
            }
        }
    }

    // Return a new ViewHolder of the appropriate view type for this position
    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (_isDestroyed) {
            //There's a possible refresh that will set this boolean, log when this occurs.
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
        }
        ViewHolder viewHolder = null;
        // View types from getItemViewType: non-negative is an image card template index, -1 is the
        // trailing spinner, and -2 or less is an HTML card whose template index is -viewType - 2.
        if (viewType >= 0) { // Non-negative value is the template index of an image card
            ImageCardView imageCardView = _viewFactory.createImageCardView(parent);
            // Calling setDistilledTemplates is required before any card holder is created; while
            // the array is null this line throws.
            DistilledCardTemplate distilledCardTemplate = _distilledTemplates.get(viewType);
            if (distilledCardTemplate != null) {
                imageCardView.setDistilledTemplate(distilledCardTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
            }
            viewHolder = new ViewHolder(imageCardView);
        } else if (viewType == -1) { // -1 indicates viewType is a spinning wheel
            View spinningWheelView = _viewFactory.createSpinningWheelCardView(parent);
            viewHolder =  new ViewHolder(spinningWheelView);
        } else if (viewType <= -2) { // viewType <= -2 is an html view
            // HTML cards assume the parent is a BrowseView; any other RecyclerView parent fails
            // this cast.
            HtmlCardView htmlCardView = _viewFactory.createHtmlCardView((BrowseView)parent);
            //Refer to getItemViewType for the opposite math.
            DistilledCardTemplate distilledCardTemplate = _distilledTemplates.get(-viewType - 2);
            if (distilledCardTemplate != null) {
                htmlCardView.setDistilledTemplate(distilledCardTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }
            viewHolder = new ViewHolder(htmlCardView);
        }
        // Only Integer.MIN_VALUE falls through every branch, and then a null holder is added and
        // returned.
        _viewHolders.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CardAdapter.ViewHolder holder, int index) {
        if (_isDestroyed) {
            //There's a possible refresh that will set this boolean, log when this occurs.
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
        }
        // only try binding if we are in the bounds of the matrix
        if (index < _cardMatrix.getCount()) {
            Card card = _cardMatrix.get(index);
            if (holder.itemView instanceof CardView) {
                CardView cardView = (CardView) holder.itemView;
                cardView.setParentCollectionElement(_collectionElement);
                cardView.setCollectionContext(_collectionContext);
                cardView.setCard(card);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the spinner at position _count, which matches the -1 view type.
        return _count + 1; // add one for a spinning wheel
    }

    // Provide a reference to the views for each item based on viewHolder
    // hold view objects for faster access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
        }
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (_cardMatrix != null) {
            // The spinner is matched against the live matrix count, while getItemCount uses the
            // cached _count, so the two can disagree until the insert notification runs.
            if (position == _cardMatrix.getCount()) {
                viewType = -1; // -1 indicates a spinning wheel

            } else {
                ContentElement<?> content = _cardMatrix.get(position).getContentElement();
                if (content instanceof DynamicBanner) {
                    //make sure this doesn't get called for the paging card!
                    //By negating the template index and subtracting 2
                    //we know that is a negative view index and that the template index can be
                    //easily calculated by converting to a positive and subtracting 2.
                    viewType = -_cardMatrix.get(position).getTemplate().getIndex() - 2;
                } else {
                    viewType = _cardMatrix.get(position).getTemplate().getIndex();
                }
            }

        } else {
            viewType = Integer.MIN_VALUE;
        }
        return viewType;

    }
}
