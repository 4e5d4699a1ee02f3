package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.articlemodel.Asset;

/**
 * One asset of an article page: its content, browse thumbnail or scrubber thumbnail.
 */
public class ContentStackAsset
{
    /**
     * Values for tag, naming the role the asset plays on its page.
     */
    public static final String TAG_CONTENT = "content";
    public static final String TAG_THUMBNAIL = "thumbnail";
    public static final String TAG_SCRUBBER = "scrubber";

    /**
     * The page the asset belongs to.
     */
    public final int pageIndex;
    public final String tag;
    public final Asset asset;

    public ContentStackAsset(int pageIndex, String tag, Asset asset)
    {
        this.pageIndex = pageIndex;
        this.tag = tag;
        this.asset = asset;
    }
}
