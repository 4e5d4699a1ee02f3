/*
 * Holds one overlay asset's type, size, tag, source and id, with type defaulting to RASTER.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;

class OverlayAsset {
    public AssetType type = AssetType.RASTER;
    public Dimension size;
    public String tag;
    public String source;
    public String id;
}
