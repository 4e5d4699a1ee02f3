/*
 * Serves as the base view group for a single card. It holds the card, its parent collection
 * element, the collection context and a distilled template, and after its children draw it paints
 * four border strips from that template. Subclasses supply setDistilledTemplate and call
 * onDownloadComplete when their content has loaded, which notifies a registered listener at most
 * once.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CardView extends ViewGroup {

    protected CollectionElement _collectionElement = null;
    protected CollectionContext _collectionContext = null;
    protected Card _card;
    protected DistilledCardTemplate _distilledTemplate = null;
    protected Context _context;


    public CardView(Context context) {
        super(context);
        _context = context;
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public void setParentCollectionElement(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    /**
     * dispatchDraw dereferences _distilledTemplate without a null check, so an implementation has
     * to set it before the first draw.
     */
    public abstract void setDistilledTemplate(DistilledCardTemplate distilledTemplate);

    public void setCard(Card card) {
        _card = card;
    }

    public Card getCard() {
        return _card;
    }

    /**
     * Volatile so that a listener set on one thread is seen by onDownloadComplete running on
     * another.
     */
    private volatile CardViewListener _cardViewListener = null;
    private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);
    protected void onDownloadComplete() {
        // getAndSet lets only the first call through, even under concurrent calls. A listener
        // registered after that first call is never notified, although isDownloadDone still
        // reports true.
        if (!_isDownloadDone.getAndSet(true) && _cardViewListener != null) {
            _cardViewListener.onDownloadDone();
        }
    }

    public interface CardViewListener {
        public void onDownloadDone();
    }

    public void setCardViewListener(CardViewListener listener) {
        _cardViewListener = listener;
    }

    public boolean isDownloadDone() {
        return _isDownloadDone.get();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children draw first, so the borders are painted over them.
        super.dispatchDraw(canvas);
        // check distilledTemplate
        if (_distilledTemplate.initialized) {
            // border here
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // Each border is a filled strip as wide as its stroke along one edge; for example, a
            // 100x50 card with a right stroke of 2 fills x from 98 to 100 over the full height.
            // Top is drawn last, so it covers the corners it shares with the side strips.
            Paint paint = new Paint();
            paint.setColor(_distilledTemplate.borderRight.color);
            canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, paint);

            paint.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, paint);

            paint.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, paint);

            paint.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, paint);
        }
    }
}
