/*
 * Holds one tile's index, content asset, dimensions, bounds rectangle and two thumbnail assets,
 * all fixed at construction. Only the overlays list can change: it starts empty because the
 * constructor takes no overlays, and callers add to it afterwards.
 */
package br.com.galvidor.shelf.extra.model;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {
    
    public final int index;
    public final Asset content;
    public final Dimension dimensions;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    
    public final List<Overlay> overlays = new ArrayList<Overlay>();

    public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
            this.index = index;
            this.content = content;
            this.dimensions = dimensions;
            this.bounds = bounds;
            this.browseThumbnail = browseThumbnail;
            this.scrubberThumbnail = scrubberThumbnail;
            
    }
}
