package br.com.galvidor.shelf.extra.browseview;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.CardTemplate;

import java.util.List;

/**
 * An algorithm for laying a list of cards onto a CardMatrix. Will attempt to place
 * each card on the layout in the next available spot in top down, left to right direction.
 */
public class LayoutAlgorithm {

    /**
     * Islands are placed first at their fixed locations; after that, the remaining cards fill the
     * free cells around them.
     */
    public static void apply(CardMatrix matrix, List<Card> cards, List<Card> islands) {

        // start placing cards at the current paging index in the provided matrix
        CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

        if (islands != null) {
            for (Card c : islands) {
                // A single island with no location aborts the call, so the cards after it are not
                // laid out and notifyApplyDone is not called.
                if (c.getLocation() == null)
                    throw new IllegalArgumentException("All island cards must have a preset location");

                matrix.add(c.getLocation().row, c.getLocation().column, c);
            }
        }

        // don't bother with empty lists
        if (cards == null || cards.size() <= 0)
            return;

        // cards.get(0) is safe here because the empty case has already returned above.
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s", cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());

        // go through cards and one at a time try to place them in the layout
        for (Card card : cards) {
            CardTemplate template = card.getTemplate();

            // template is missing so we can't lay out the card
            if (template == null) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.", card.getContentElement().getName(), card.getCollectionElement().getCollection().getName());
                continue;
            }

            // shouldn't get a shell template
            if (template.isShell()) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + template.getName());
                continue;
            }

            int maxCardWidth = matrix.getWidth();    // the maximum width from the CardMatrix
            int cardSize;
            // A width of -1 means the card takes the full matrix width.
            if (template.getWidth() == -1) {
                cardSize = maxCardWidth;
            } else {
                cardSize = template.getWidth();  // the actual size of the card to be placed
            }

            // sanity check, if the card won't fit in the template we have a problem
            if (maxCardWidth < cardSize) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", card.getCollectionElement().getId(), cardSize, maxCardWidth);
                continue;
            }

            boolean result = false;
            int testRow = startPoint.row;
            int testCol = startPoint.column;

            // There is no limit on rows, so this only ends once canFit accepts some cell. It
            // relies on the matrix having free space in later rows.
            while (!result) {     // end the search on success
                while (testCol < matrix.getWidth()) {

                    // make sure we're not placing a card where there isn't enough space before end
                    if (matrix.getWidth() - testCol < cardSize) {
                        break;
                    }

                    // try to add the card at this location
                    if (matrix.canFit(testRow, testCol, card)) {
                        matrix.add(testRow, testCol, card);
                        result = true;
                        break;
                    }

                    // if failed, move to the next cell
                    ++testCol;
                }

                // go to the first cell in the next row
                testCol = 0;
                ++testRow;
            }

            // don't update paging unless cardSize = 1 and template height = 1
            if (cardSize != 1 || template.getHeight() != 1) {
                continue;
            }

            // move the startPoint to the start of the row this card was placed in
            --testRow;      // need to roll back the row to the one that succeeded
            startPoint.row = testRow;
            // testCol is still the column where the card was placed, since the success break
            // happens before the reset.
            startPoint.column = testCol;

        }

        // notify the matrix we're done applying the algorithm
        matrix.notifyApplyDone();
    }
}
