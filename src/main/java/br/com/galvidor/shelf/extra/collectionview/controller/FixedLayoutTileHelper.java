package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.model.Tile;

/**
 * Holds a tile together with how far its loading has gone.
 */
public class FixedLayoutTileHelper
{
    // ---------------------------------------
    // Nested Types
    // ---------------------------------------
    public static enum TileLoadState {
        /** This state is set upon being constructed */
        NONE,

        /** The tile's assets and overlays are loaded. */
        TILE_ASSETS_AND_OVERLAYS,
    }

    // ---------------------------------------
    // Public Final Fields
    // ---------------------------------------
    public final Tile tile;

    // ---------------------------------------
    // Instance Variables
    // ---------------------------------------
    private TileLoadState _loadState = TileLoadState.NONE;

    // ---------------------------------------
    // Constructors
    // ---------------------------------------
    public FixedLayoutTileHelper(final Tile tile) {
        this.tile = tile;
    }

    // ---------------------------------------
    // Public Methods
    // ---------------------------------------
    public TileLoadState getLoadState() {
        return _loadState;
    }

    /**
     * @param loadState The new load state.
     */
    public void setLoadState(final TileLoadState loadState) {
        _loadState = loadState;
    }
}
