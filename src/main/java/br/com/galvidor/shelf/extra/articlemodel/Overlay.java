/*
 * Base of every overlay: an id, bounds, a tile list and an accessibility description.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.model.Tile;

import java.util.ArrayList;
import java.util.List;

public abstract class Overlay
{
    public String id;
    public Rect bounds;
    /**
     * Final and created empty, so callers add tiles to this list rather than assign a new one.
     */
    public final List<Tile> tiles;
    public String contentDescriptionForAutomation;

    protected Overlay(String elementId)
    {
        id = elementId;
        tiles = new ArrayList<Tile>();
    }
}
