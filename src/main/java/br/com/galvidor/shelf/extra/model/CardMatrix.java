package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.inject.Inject;

/**
 * Grid of cells, a fixed number of columns wide and as many rows high as the placed cards need,
 * in which the browse page places its cards. A card covers the cells of its template's width and
 * height in cells (a width of -1 spans every column) starting at its location. Cards are also kept
 * in the order they were added, which is their adapter position.
 */
public class CardMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * A cell of the matrix.
     */
    public static class MatrixIndex implements Serializable {
        private static final long serialVersionUID = 1L;

        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    private final int _width;
    /**
     * Each row is _width cells long. A card is stored in every cell it covers, so a 2 by 2 card
     * appears in four cells.
     */
    private final ArrayList<Card[]> _rows = new ArrayList<Card[]>();
    /**
     * Adapter order, which is the order of add calls, not the order of the cells.
     */
    private final ArrayList<Card> _cards = new ArrayList<Card>();
    /**
     * Where the layout algorithm starts looking for free cells; it moves this forward itself.
     */
    private final MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);

    /**
     * Transient, so it is rebuilt from _cards on first use after deserialization. clear() drops
     * it.
     */
    private transient IdentityHashMap<Card, Integer> _cardIndexes;
    /**
     * Transient too. It is recreated on first use, so listeners do not survive serialization.
     */
    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

    public CardMatrix(int width) {
        _width = width;
    }

    public int getWidth() {
        return _width;
    }

    /**
     * Number of rows holding cards.
     */
    public synchronized int getHeight() {
        return _rows.size();
    }

    public synchronized int getCount() {
        return _cards.size();
    }

    /**
     * The card at the given adapter position.
     */
    public synchronized Card get(int index) {
        return _cards.get(index);
    }

    /**
     * The card covering the given cell, or null for an empty cell or a cell outside the matrix.
     */
    public synchronized Card get(int row, int column) {
        if (row < 0 || row >= _rows.size() || column < 0 || column >= _width) {
            return null;
        }
        return _rows.get(row)[column];
    }

    /**
     * Adapter position of a card, or -1 for a card not in this matrix.
     */
    public synchronized int getCardIndex(Card card) {
        // Built once from _cards, then kept current by add. Keyed by identity, so distinct Card
        // objects never share an index.
        if (_cardIndexes == null) {
            _cardIndexes = new IdentityHashMap<Card, Integer>();
            for (int i = 0; i < _cards.size(); i++) {
                _cardIndexes.put(_cards.get(i), i);
            }
        }
        Integer index = _cardIndexes.get(card);
        return index != null ? index : -1;
    }

    /**
     * Returns the live object rather than a copy. Moving it moves the matrix's own index.
     */
    public MatrixIndex getNextPagingIndex() {
        return _nextPagingIndex;
    }

    /**
     * True when every cell the card would cover from this top left cell lies inside the columns
     * and is free.
     */
    public synchronized boolean canFit(int row, int column, Card card) {
        int cardWidth = getCardWidth(card);
        int cardHeight = card.getTemplate().getHeight();
        // A card may not reach past the last column. In a matrix 4 wide, a card 2 wide fits at
        // column 2 (2+2=4) but not at column 3.
        if (row < 0 || column < 0 || column + cardWidth > _width) {
            return false;
        }
        // Rows below the current height count as free, because add grows the matrix for them.
        for (int r = row; r < row + cardHeight && r < _rows.size(); r++) {
            Card[] cells = _rows.get(r);
            for (int c = column; c < column + cardWidth; c++) {
                if (cells[c] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top left cell here, growing the matrix by rows as needed, and
     * appends it to the adapter order.
     */
    public synchronized void add(int row, int column, Card card) {
        int cardWidth = getCardWidth(card);
        int cardHeight = card.getTemplate().getHeight();
        // Adds empty rows until the card's last row exists. A card 2 high at row 2 in a matrix of
        // 1 row adds 3 rows.
        while (_rows.size() < row + cardHeight) {
            _rows.add(new Card[_width]);
        }
        for (int r = row; r < row + cardHeight; r++) {
            Card[] cells = _rows.get(r);
            // add does not check canFit. Callers check first, or cells already taken are
            // overwritten.
            for (int c = column; c < column + cardWidth && c < _width; c++) {
                cells[c] = card;
            }
        }
        card.setLocation(new MatrixIndex(row, column));
        _cards.add(card);
        // Only kept up to date once the map has been built. Otherwise it is built in full later.
        if (_cardIndexes != null) {
            _cardIndexes.put(card, _cards.size() - 1);
        }
    }

    /**
     * Removes every card and starts placing from the first cell again.
     */
    public synchronized void clear() {
        _rows.clear();
        _cards.clear();
        _cardIndexes = null;
        // Reset in place because callers may hold the object from getNextPagingIndex.
        _nextPagingIndex.row = 0;
        _nextPagingIndex.column = 0;
    }

    /**
     * Tells listeners that cards were added; the value is the last adapter position now filled.
     */
    public void notifyApplyDone() {
        // Gives -1 when the matrix is empty.
        getCardsAddedSignalImpl().dispatch(getCount() - 1);
    }

    public Signal<Integer> getCardsAddedSignal() {
        return getCardsAddedSignalImpl();
    }

    private synchronized SignalFactory.SignalImpl<Integer> getCardsAddedSignalImpl() {
        if (_cardsAddedSignal == null) {
            _cardsAddedSignal = _signalFactory.createSignal();
        }
        return _cardsAddedSignal;
    }

    private int getCardWidth(Card card) {
        int width = card.getTemplate().getWidth();
        // -1 makes the card span every column.
        return width == -1 ? _width : width;
    }

    /**
     * Synchronized so that serialization never sees an add half done.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
