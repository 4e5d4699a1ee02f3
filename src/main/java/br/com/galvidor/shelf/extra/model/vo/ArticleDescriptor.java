/*
 * Holds an article's attributes as public, mostly null-initialised fields: pages, tiles, layout
 * policy, format version, assets, overlays, dimensions, body text and orientation flags. It has no
 * methods, so whatever code fills it reads and writes the fields directly, and null means a value
 * has not been supplied.
 */
package br.com.galvidor.shelf.extra.model.vo;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.parser.ContentStackAsset;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.model.enums.Orientation;
import br.com.galvidor.shelf.extra.utils.Version;

import java.util.List;

public class ArticleDescriptor extends DynamicContentDescriptor {
    public Boolean hideFromBrowsePage = null;
    public String accessState = null;
    public Boolean includeInHome = null;
    public Boolean isFitToScreen = null;

    public Integer pages = null;
    public List<Tile> tiles = null;
    public LayoutType layoutPolicy = null;
    public Boolean isSmoothscrolling = null;
    public Version formatVersion = null;

    public List<ContentStackAsset> assets = null;
    public List<Overlay> overlays = null;
    public Dimension dimensions = null;
    /**
     * Unlike the other flags, this one starts as false rather than null, so an unset value reads
     * as not parsed.
     */
    public Boolean isParsed = false;
    public String articleText = null;

    public Orientation orientation = null;
    public Boolean isLegacyFolioFormat = null;
    public Boolean isMigrated = null;
    public Boolean isServedFromPhoneGap = null;
}
