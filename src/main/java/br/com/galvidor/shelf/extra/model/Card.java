package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * One card of a browse page: a collection element placed in a CardMatrix. Cards are stored with
 * their matrix, so only the element's id and the location are serialized; the element is loaded
 * back from the database on first use.
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only the id and the location are serialized. The element is transient and reloaded by id.
     */
    private final int _collectionElementId;
    private CardMatrix.MatrixIndex _location = null;
    private transient CollectionElement _collectionElement;

    public Card(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
        _collectionElementId = collectionElement.getId();
    }

    /**
     * Synchronized so that two threads do not both load the element. The DAO lock is shared with
     * every other user of CollectionElement.
     */
    public synchronized CollectionElement getCollectionElement() {
        if (_collectionElement == null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    _collectionElement = CollectionElement.getDao().queryForId(_collectionElementId);
                } catch (SQLException e) {
                    // On failure null is returned, and the field stays null, so the next call
                    // tries the database again.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the CollectionElement of a Card");
                }
            }
        }
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        CollectionElement element = getCollectionElement();
        // Null when the element could not be loaded.
        return element != null ? element.getContentElement() : null;
    }

    public CardTemplate getTemplate() {
        CollectionElement element = getCollectionElement();
        return element != null ? element.getCardTemplate() : null;
    }

    /**
     * The top left cell of the card in its matrix; null until the card is placed.
     */
    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    /**
     * Package private, so only CardMatrix.add sets it.
     */
    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }
}
