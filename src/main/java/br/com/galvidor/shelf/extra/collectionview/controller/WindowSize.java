package br.com.galvidor.shelf.extra.collectionview.controller;

/**
 * How much of the collection window an entity takes. The window has one location per
 * {@link WindowLocation}; an entity with pages above and below it takes a whole vertical slice
 * (itself and the locations above and below), a single-page entity only its center location.
 */
public class WindowSize {
    /** Locations in one vertical slice: the center one and the ones above and below it. */
    private static final int VERTICAL_SLICE = 3;

    private int _consumedLocations = 0;

    public void consumeVerticalSlice() {
        _consumedLocations += VERTICAL_SLICE;
    }

    public void consumeCenterLocation() {
        _consumedLocations += 1;
    }

    void reset() {
        _consumedLocations = 0;
    }

    int getConsumedLocations() {
        return _consumedLocations;
    }

    /**
     * The number of locations the whole collection window holds.
     */
    static int getWindowCapacity() {
        return WindowLocation.values().length;
    }
}
