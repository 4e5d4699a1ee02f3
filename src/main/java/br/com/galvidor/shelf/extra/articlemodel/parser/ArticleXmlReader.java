/*
 * Turns an article xml document and an optional overlays xml document into an ArticleDescriptor.
 * readArticleXml parses both streams into DOM root elements. readArticle then reads the article
 * attributes, builds one tile per page element through readPages, and reads the overlay tree
 * through readOverlays and readOverlay; these recurse into state and frame children and expand
 * each slideshow into several overlays. Small static helpers read typed attributes with defaults,
 * collect asset children and resolve asset sources to file uris under the content root. Pages must
 * be read before overlays, because each top-level overlay is then linked to every tile its bounds
 * overlap.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.AdOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.articlemodel.BaseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.BindableOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ButtonOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ChangeStateOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.HorizontalJustification;
import br.com.galvidor.shelf.extra.articlemodel.HtmlAsset;
import br.com.galvidor.shelf.extra.articlemodel.HyperlinkOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImageOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImagePanOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImageSequenceOverlay;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.articlemodel.MatchOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.MultiStateOverlay;
import br.com.galvidor.shelf.extra.articlemodel.NextStateOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OpenLinkAction;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.OverlayActionGroup;
import br.com.galvidor.shelf.extra.articlemodel.PanoramaOverlay;
import br.com.galvidor.shelf.extra.articlemodel.PauseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.PlaySlideshowOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.articlemodel.ResetOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.ScalingBehavior;
import br.com.galvidor.shelf.extra.articlemodel.ScrollableFrameOverlay;
import br.com.galvidor.shelf.extra.articlemodel.SetPropertyOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.SleepOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StartOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StopOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.VerticalJustification;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.articlemodel.WebviewOverlay;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.model.enums.Orientation;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.utils.PdfUtils;
import br.com.galvidor.shelf.extra.utils.Version;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a fixed-layout article: the article xml (an article element with its pages) and the
 * overlays xml (an overlays element). Attributes are named after the articlemodel fields they
 * fill and default to those fields' defaults; /work/tools/article-format.md shows the format.
 * Pages are laid out one after another along the article's layout, so each tile's bounds are in
 * article coordinates, as are the bounds of top-level overlays. Nested overlays (state and frame
 * children) are placed relative to their parent overlay. With strict false an overlay of an
 * unknown type is skipped, otherwise it fails the read.
 */
@Singleton
public class ArticleXmlReader
{
    /**
     * Matches a trailing #digits page suffix on a pdf source, with the digits in group 1.
     * "mag.pdf#3" gives 3, while "mag.pdf" and "mag#3.pdf" give no match because the pattern is
     * anchored to the end.
     */
    private static final Pattern PDF_PAGE_INDEX = Pattern.compile("#([0-9]+)$");
    /**
     * A panorama asset's tag picks its slot in panorama.assets by its position in this list, so
     * "front" fills slot 0 and "bottom" slot 5; reordering the list moves faces to other slots.
     */
    private static final List<String> PANORAMA_FACES = Arrays.asList("front", "right", "back", "left", "top", "bottom");

    /**
     * The reader holds only static constants, and every read works on its own locals and
     * parameters, so the one injected instance carries nothing from one read to the next.
     */
    @Inject
    public ArticleXmlReader()
    {
    }

    /**
     * Both streams are closed on every path; the overlays stream may be null.
     */
    public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml, File root, boolean strict)
            throws ArticleReaderException
    {
        // The finally block closes both streams whether parsing succeeds or throws. The overlays
        // stream is parsed only after the article root has been checked, so a bad article document
        // fails before the overlays document is read.
        try
        {
            Element articleElement = parseRoot(inArticleXml, "article");
            Element overlaysElement = (inOverlaysXml == null) ? null : parseRoot(inOverlaysXml, "overlays");
            // article.isTrusted() is passed down only so that webview overlays can record it in
            // isTrustedContent.
            return readArticle(articleElement, overlaysElement, root, article.isTrusted(), strict);
        }
        finally
        {
            AbstractXmlSaxParser.close(inArticleXml);
            AbstractXmlSaxParser.close(inOverlaysXml);
        }
    }

    /**
     * Parses the whole stream into a DOM and checks the root element's tag name. Any failure of
     * the factory, the builder or the parser, including an IOException or a malformed document, is
     * wrapped in ArticleReaderException. A root with another tag fails the same way, e.g. an
     * overlays document passed where an article is expected.
     */
    static Element parseRoot(InputStream in, String rootName) throws ArticleReaderException
    {
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With expansion turned off, entity references stay in the tree as reference nodes
            // instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(in);
            root = document.getDocumentElement();
        }
        catch (Exception e)
        {
            throw new ArticleReaderException(e);
        }
        // The root-tag check sits outside the try, so its ArticleReaderException is thrown
        // directly instead of being caught and wrapped a second time.
        if (!rootName.equals(root.getTagName()))
            throw new ArticleReaderException("Expected a " + rootName + " tag, found " + root.getTagName());
        return root;
    }

    /**
     * Builds the descriptor from an article (or folio) element and an optional overlays element.
     */
    ArticleDescriptor readArticle(Element articleElement, Element overlaysElement, File root, boolean isTrustedContent, boolean strict)
            throws ArticleReaderException
    {
        // The catch covers NumberFormatException from integer and number, unknown enum strings,
        // bad colors, and the explicit throws for unknown page tags, panorama faces, actions and
        // orientations; each becomes an ArticleReaderException. An ArticleReaderException from
        // readOverlays is not an IllegalArgumentException and passes through unchanged.
        try
        {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.formatVersion = Version.fromString(string(articleElement, "version", ""));
            // Content older than MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION is rejected
            // before any other attribute is read.
            if (descriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
                throw new ArticleReaderException("Article version is no longer supported: " + descriptor.formatVersion);

            // A missing width or height gives 0. These sizes are also the default for any page
            // that omits its own.
            descriptor.dimensions = new Dimension(integer(articleElement, "width", 0), integer(articleElement, "height", 0));
            // The layout decides in readPages whether pages stack downwards (vertical, the
            // default) or across.
            descriptor.layoutPolicy = LayoutType.fromString(string(articleElement, "layout", LayoutType.VERTICAL.toString()));
            descriptor.isSmoothscrolling = bool(articleElement, "smoothScrolling", false);
            // orientation stays null when the attribute is absent, and a value that matches no
            // Orientation name throws.
            descriptor.orientation = orientation(string(articleElement, "orientation", null));

            // Tiles must exist before the overlays below can be linked to them.
            readPages(descriptor, articleElement, root);

            // The overlay list is created even without an overlays document, so callers get an
            // empty list rather than null.
            descriptor.overlays = new ArrayList<Overlay>();
            if (overlaysElement != null)
            {
                readOverlays(overlaysElement, descriptor.overlays, root, isTrustedContent, strict);
                // Links each top-level overlay with every tile it overlaps, in both directions.
                // Rect.intersects needs a shared area, so edges that only touch do not link, and
                // an overlay with zero width or height links to nothing. With 1024x768 vertical
                // pages the tiles are (0,0)-(1024,768) and (0,768)-(1024,1536), so an overlay
                // spanning y 700 to 800 joins both. Nested state and frame children are not in
                // this list and are not linked.
                for (Overlay overlay : descriptor.overlays)
                    for (Tile tile : descriptor.tiles)
                        if (Rect.intersects(tile.bounds, overlay.bounds))
                        {
                            tile.overlays.add(overlay);
                            overlay.tiles.add(tile);
                        }
            }
            return descriptor;
        }
        catch (IllegalArgumentException e)
        {
            // Unknown enum values and malformed numbers
            throw new ArticleReaderException(e);
        }
    }

    /**
     * Builds one Tile per page child in document order and records every page asset in
     * descriptor.assets. offset is the running edge where the next page starts. For example,
     * horizontal pages 1024 and 800 wide get left edges 0 and 1024, and offset ends at 1824.
     */
    private void readPages(ArticleDescriptor descriptor, Element articleElement, File root)
    {
        boolean isHorizontal = descriptor.layoutPolicy == LayoutType.HORIZONTAL;
        descriptor.tiles = new ArrayList<Tile>();
        descriptor.assets = new ArrayList<ContentStackAsset>();
        int offset = 0;

        for (Element page : children(articleElement, "page"))
        {
            // The index is the tile count before this page is added, i.e. the page's position
            // among the page elements. The asset records use the same index.
            int index = descriptor.tiles.size();
            // A page without its own width or height takes the article's. That size is also the
            // default size of the page's assets.
            Dimension pageSize = new Dimension(integer(page, "width", descriptor.dimensions.width), integer(page, "height", descriptor.dimensions.height));
            Asset content = null, thumbnail = null, scrubber = null;

            for (OverlayAsset overlayAsset : readAssets(page, pageSize))
            {
                Asset asset = toAsset(overlayAsset, root);
                // An untagged asset counts as the page content.
                String tag = (overlayAsset.tag == null) ? ContentStackAsset.TAG_CONTENT : overlayAsset.tag;
                // Every asset is recorded before its tag is checked. If a page has two assets with
                // the same tag, both are recorded, but the later one replaces the earlier one in
                // the tile's field.
                descriptor.assets.add(new ContentStackAsset(index, tag, asset));

                // Any tag other than content, thumbnail and scrubber throws, and readArticle turns
                // that into an ArticleReaderException.
                if (tag.equals(ContentStackAsset.TAG_CONTENT))
                    content = asset;
                else if (tag.equals(ContentStackAsset.TAG_THUMBNAIL))
                    thumbnail = asset;
                else if (tag.equals(ContentStackAsset.TAG_SCRUBBER))
                    scrubber = asset;
                else
                    throw new IllegalArgumentException("Unknown page asset tag " + tag);
            }

            // The cross-axis origin is always 0, so a page narrower or shorter than the others
            // stays aligned to the top or left edge.
            Rect bounds = isHorizontal ? new Rect(offset, 0, offset + pageSize.width, pageSize.height)
                                       : new Rect(0, offset, pageSize.width, offset + pageSize.height);
            offset += isHorizontal ? pageSize.width : pageSize.height;

            // The content size comes from the content asset when that size is valid; otherwise,
            // including when the page has no content asset, the page size is used.
            Dimension contentSize = (content != null && content.size.isValid()) ? content.size : pageSize;
            descriptor.tiles.add(new Tile(index, content, contentSize, bounds, thumbnail, scrubber));
        }
        descriptor.pages = descriptor.tiles.size();
    }

    /**
     * Reads the direct overlay children of parent into out, in document order. It runs for the
     * overlays root and again for each container state and scrollable frame, which is how nested
     * overlays are read. A type that cannot be parsed fails the read when strict; otherwise the
     * overlay is logged by id and skipped, and its siblings are still read.
     */
    private void readOverlays(Element parent, List<Overlay> out, File root, boolean isTrustedContent, boolean strict)
            throws ArticleReaderException
    {
        for (Element element : children(parent, "overlay"))
        {
            OverlayType type;
            try
            {
                // OverlayType.fromString throws IllegalArgumentException for a type string it does
                // not know, and that is the case the strict flag controls.
                type = OverlayType.fromString(element.getAttribute("type"));
            }
            catch (IllegalArgumentException e)
            {
                if (strict)
                    throw new ArticleReaderException(e);
                DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unknown type %s", element.getAttribute("id"), element.getAttribute("type"));
                continue;
            }
            readOverlay(type, element, out, root, isTrustedContent, strict);
        }
    }

    /**
     * Reads one overlay element of a known type and appends the result to out. Bounds come from x,
     * y, width and height, each 0 when absent, and their size is the default size of the overlay's
     * assets. Each case builds the model object and fills its fields from attributes, keeping the
     * object's own value when an attribute is absent. Bounds, description and bindings are applied
     * after the switch, for every case that breaks out of it.
     */
    private void readOverlay(OverlayType type, Element e, List<Overlay> out, File root, boolean isTrustedContent, boolean strict)
            throws ArticleReaderException
    {
        String id = string(e, "id", null);
        Rect bounds = rect(e, "x", "y", "width", "height");
        Dimension size = new Dimension(bounds.width(), bounds.height());
        List<OverlayAsset> assets = readAssets(e, size);
        Overlay overlay;

        switch (type)
        {
        case IMAGE:
        {
            ImageOverlay image = new ImageOverlay(id);
            // The untagged asset is the image itself; for each tag only the first matching asset
            // is used.
            image.asset = asset(assets, null, root);
            image.thumbnail = asset(assets, "thumbnail", root);
            image.backgroundColor = color(e, "backgroundColor", image.backgroundColor);
            image.scalingBehavior = ScalingBehavior.fromString(string(e, "scalingBehavior", image.scalingBehavior.toString()));
            image.verticalJustification = VerticalJustification.fromString(string(e, "verticalJustification", image.verticalJustification.toString()));
            image.horizontalJustification = HorizontalJustification.fromString(string(e, "horizontalJustification", image.horizontalJustification.toString()));
            image.pdfBackgroundColor = color(e, "pdfBackgroundColor", image.pdfBackgroundColor);
            overlay = image;
            break;
        }
        case HYPERLINK:
        {
            HyperlinkOverlay link = new HyperlinkOverlay(id);
            // No source is passed, so uri() can only use the uri attribute.
            link.uri = uri(e, null, root);
            link.uriDescription = string(e, "uriDescription", null);
            link.upStateAssetSource = source(assets, "up");
            // The up and down states keep both the raw source string and a file uri resolved under
            // root; each is null when no asset has that tag.
            link.upStateAssetUri = fileUri(link.upStateAssetSource, root);
            link.downStateAssetSource = source(assets, "down");
            link.downStateAssetUri = fileUri(link.downStateAssetSource, root);
            link.requestNavigationConfirmation = bool(e, "requestNavigationConfirmation", link.requestNavigationConfirmation);
            link.openInApplication = bool(e, "openInApplication", link.openInApplication);
            overlay = link;
            break;
        }
        case BUTTON:
        {
            ButtonOverlay button = new ButtonOverlay(id);
            button.normalAsset = asset(assets, "normal", root);
            button.selectedAsset = asset(assets, "selected", root);
            button.downAsset = asset(assets, "down", root);
            button.disabledAsset = asset(assets, "disabled", root);
            button.stateTransitionDuration = integer(e, "stateTransitionDuration", button.stateTransitionDuration);
            overlay = button;
            break;
        }
        case CONTAINER:
        {
            MultiStateOverlay container = new MultiStateOverlay(id);
            // The attribute is upper-cased before Enum.valueOf, so any casing of a SwipeBehavior
            // name works; an unknown name throws IllegalArgumentException.
            container.swipeBehavior = MultiStateOverlay.SwipeBehavior.valueOf(string(e, "swipeBehavior", container.swipeBehavior.name()).toUpperCase());
            container.hiddenUntilTriggered = bool(e, "hiddenUntilTriggered", container.hiddenUntilTriggered);
            container.circularViewEnabled = bool(e, "circularViewEnabled", container.circularViewEnabled);
            container.stateTransitionDuration = integer(e, "stateTransitionDuration", container.stateTransitionDuration);
            // Each state element becomes a state whose children are read recursively. A repeated
            // state id replaces the earlier state under that key.
            for (Element stateElement : children(e, "state"))
            {
                MultiStateOverlay.State state = new MultiStateOverlay.State(stateElement.getAttribute("id"), container);
                readOverlays(stateElement, state.children, root, isTrustedContent, strict);
                container.states.put(state.id, state);
            }
            // The default is chosen after all states are read so that it can be looked up. With no
            // defaultState attribute, the first state the map iterates is taken; an id that names
            // no state gives null.
            container.defaultState = defaultState(container, string(e, "defaultState", null));
            overlay = container;
            break;
        }
        // A slideshow adds its own overlays to out and sets their bounds itself. It therefore
        // returns before the common code below and reads no binding elements.
        case SLIDESHOW:
            readSlideshow(e, id, bounds, assets, out, root);
            return;
        case SCROLLABLE_FRAME:
        {
            ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
            frame.allowVerticalScroll = bool(e, "allowVerticalScroll", frame.allowVerticalScroll);
            frame.allowHorizontalScroll = bool(e, "allowHorizontalScroll", frame.allowHorizontalScroll);
            frame.showScrollIndicators = bool(e, "showScrollIndicators", frame.showScrollIndicators);
            // Scrollable content bounds are set only when at least one content attribute is
            // present, and a missing one takes the frame's own size. A 300x400 frame with
            // contentHeight 1200 gets (0,0)-(300,1200).
            if (e.hasAttribute("contentWidth") || e.hasAttribute("contentHeight"))
                frame.scrollableBounds = new Rect(0, 0, integer(e, "contentWidth", bounds.width()), integer(e, "contentHeight", bounds.height()));
            readOverlays(e, frame.children, root, isTrustedContent, strict);
            overlay = frame;
            break;
        }
        case VIDEO:
        {
            VideoOverlay video = new VideoOverlay(id);
            video.source = string(e, "source", null);
            // A local source wins; without one the uri attribute is used.
            video.uri = uri(e, video.source, root);
            video.playInContext = bool(e, "playInContext", video.playInContext);
            video.showControlsByDefault = bool(e, "showControlsByDefault", video.showControlsByDefault);
            video.autoStart = bool(e, "autoStart", video.autoStart);
            video.autoStartDelay = integer(e, "autoStartDelay", video.autoStartDelay);
            video.hideWhenFinishedPlaying = bool(e, "hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
            video.allowPause = bool(e, "allowPause", video.allowPause);
            overlay = video;
            break;
        }
        case AUDIO:
        {
            AudioOverlay audio = new AudioOverlay(id);
            audio.source = string(e, "source", null);
            audio.uri = uri(e, audio.source, root);
            // play and pause each collect every asset with that tag, in document order, unlike the
            // single-asset lookups used for other overlays.
            audio.playAssets = assetList(assets, "play", root);
            audio.pauseAssets = assetList(assets, "pause", root);
            audio.autoStart = bool(e, "autoStart", audio.autoStart);
            audio.autoStartDelay = integer(e, "autoStartDelay", audio.autoStartDelay);
            audio.continuePlayingInBackground = bool(e, "continuePlayingInBackground", audio.continuePlayingInBackground);
            overlay = audio;
            break;
        }
        case IMAGE_SEQUENCE:
        {
            ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
            // The frames are the untagged assets, in document order.
            sequence.assets = assetList(assets, null, root);
            sequence.circularViewEnabled = bool(e, "circularViewEnabled", sequence.circularViewEnabled);
            sequence.swipeEnabled = bool(e, "swipeEnabled", sequence.swipeEnabled);
            sequence.tapEnabled = bool(e, "tapEnabled", sequence.tapEnabled);
            sequence.framesPerSecond = number(e, "framesPerSecond", sequence.framesPerSecond);
            sequence.autoStart = bool(e, "autoStart", sequence.autoStart);
            sequence.autoStartDelay = integer(e, "autoStartDelay", sequence.autoStartDelay);
            sequence.loopCount = integer(e, "loopCount", sequence.loopCount);
            sequence.autoPlayStopAtLast = bool(e, "autoPlayStopAtLast", sequence.autoPlayStopAtLast);
            sequence.reverseImageOrder = bool(e, "reverseImageOrder", sequence.reverseImageOrder);
            overlay = sequence;
            break;
        }
        case IMAGE_PAN:
        {
            ImagePanOverlay pan = new ImagePanOverlay(id);
            pan.asset = asset(assets, null, root);
            pan.anchorPoint = new PointF(number(e, "anchorX", pan.anchorPoint.x), number(e, "anchorY", pan.anchorPoint.y));
            // The initial viewport is set only when viewportWidth is present; its other three
            // attributes then default to 0.
            if (e.hasAttribute("viewportWidth"))
                pan.initialViewport = rect(e, "viewportX", "viewportY", "viewportWidth", "viewportHeight");
            overlay = pan;
            break;
        }
        case PANORAMA:
        {
            PanoramaOverlay panorama = new PanoramaOverlay(id);
            // Each asset's tag picks its face slot by position in PANORAMA_FACES. An untagged or
            // unknown tag throws, and a repeated face replaces the earlier asset.
            for (OverlayAsset overlayAsset : assets)
            {
                int face = PANORAMA_FACES.indexOf(overlayAsset.tag);
                if (face < 0)
                    throw new IllegalArgumentException("Unknown panorama face " + overlayAsset.tag);
                panorama.assets[face] = toAsset(overlayAsset, root);
            }
            panorama.upLimit = number(e, "upLimit", panorama.upLimit);
            panorama.downLimit = number(e, "downLimit", panorama.downLimit);
            panorama.leftLimit = number(e, "leftLimit", panorama.leftLimit);
            panorama.rightLimit = number(e, "rightLimit", panorama.rightLimit);
            panorama.rotX = number(e, "rotX", panorama.rotX);
            panorama.rotY = number(e, "rotY", panorama.rotY);
            panorama.initialFieldOfView = number(e, "initialFieldOfView", panorama.initialFieldOfView);
            panorama.minFieldOfView = number(e, "minFieldOfView", panorama.minFieldOfView);
            panorama.maxFieldOfView = number(e, "maxFieldOfView", panorama.maxFieldOfView);
            panorama.useRectilinearFieldOfView = bool(e, "useRectilinearFieldOfView", panorama.useRectilinearFieldOfView);
            overlay = panorama;
            break;
        }
        case WEBVIEW:
        {
            WebviewOverlay web = new WebviewOverlay(id);
            // Webview content is located like audio and video: a source attribute gives a file
            // under root, and otherwise the uri attribute is used.
            web.uri = uri(e, string(e, "source", null), root);
            web.hasSoftBottom = bool(e, "hasSoftBottom", web.hasSoftBottom);
            web.autoStart = bool(e, "autoStart", web.autoStart);
            web.autoStartDelay = integer(e, "autoStartDelay", web.autoStartDelay);
            web.useTransparentBackground = bool(e, "useTransparentBackground", web.useTransparentBackground);
            web.userInteractionEnabled = bool(e, "userInteractionEnabled", web.userInteractionEnabled);
            web.scaleContentToFit = bool(e, "scaleContentToFit", web.scaleContentToFit);
            // The trust flag comes from the article, not from the overlay element.
            web.isTrustedContent = isTrustedContent;
            overlay = web;
            break;
        }
        case AD:
        {
            AdOverlay ad = new AdOverlay(id);
            ad.provider = string(e, "provider", ad.provider);
            ad.slotName = string(e, "slotName", ad.slotName);
            // Keyword lists are comma-separated; list() trims the items and drops blank ones.
            ad.keywords.addAll(list(e, "keywords"));
            ad.blockingKeywords.addAll(list(e, "blockingKeywords"));
            // Each keyValue child adds one entry from its key and value attributes.
            for (Element keyValue : children(e, "keyValue"))
                ad.keyValues.put(keyValue.getAttribute("key"), keyValue.getAttribute("value"));
            overlay = ad;
            break;
        }
        // Reached for overlay types that parse but have no case here. strict fails the read;
        // otherwise the overlay is logged and left out.
        default:
            if (strict)
                throw new ArticleReaderException("Unsupported overlay type " + type);
            DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unsupported type %s", id, type);
            return;
        }

        // Only cases that break out of the switch reach this point.
        overlay.bounds = bounds;
        overlay.contentDescriptionForAutomation = string(e, "contentDescriptionForAutomation", null);
        // Bindings are read only for overlay classes that implement BindableOverlay; other
        // overlays ignore their onEvent and match children.
        if (overlay instanceof BindableOverlay)
            readBindings(e, (BindableOverlay) overlay);
        out.add(overlay);
    }

    /**
     * A slideshow becomes a multi-state overlay with one image state per slide (assets without a
     * tag), bindings for tapping, swiping and auto-play, and one button overlay per button element
     * that shows its target slide.
     */
    private void readSlideshow(Element e, String id, Rect bounds, List<OverlayAsset> assets, List<Overlay> out, File root)
    {
        // The SlideshowOverlay only gathers the attributes, the assets and the button layout. What
        // goes into out is the container built from it, followed by the buttons.
        SlideshowOverlay slideshow = new SlideshowOverlay(id);
        slideshow.bounds = bounds;
        slideshow.crossFadeImages = bool(e, "crossFadeImages", slideshow.crossFadeImages);
        slideshow.crossFadeImageDelay = number(e, "crossFadeImageDelay", slideshow.crossFadeImageDelay);
        slideshow.autoStart = bool(e, "autoStart", slideshow.autoStart);
        // autoStartDelay, crossFadeImageDelay and autoTransitionDuration are read as floats and
        // multiplied by 1000 below to fill millisecond fields.
        slideshow.autoStartDelay = number(e, "autoStartDelay", slideshow.autoStartDelay);
        slideshow.loopCount = integer(e, "loopCount", slideshow.loopCount);
        slideshow.reverseImageOrder = bool(e, "reverseImageOrder", slideshow.reverseImageOrder);
        slideshow.tapEnabled = bool(e, "tapEnabled", slideshow.tapEnabled);
        slideshow.swipeEnabled = bool(e, "swipeEnabled", slideshow.swipeEnabled);
        slideshow.swipeStop = bool(e, "swipeStop", slideshow.swipeStop);
        slideshow.autoTransitionDuration = number(e, "autoTransitionDuration", slideshow.autoTransitionDuration);
        slideshow.autoPlayStopAtLast = bool(e, "autoPlayStopAtLast", slideshow.autoPlayStopAtLast);

        // Assets are keyed by id, or by source when no id is given, and the LinkedHashMap keeps
        // document order. A repeated key replaces the value but keeps its first position.
        slideshow.assets = new LinkedHashMap<String, Asset>();
        for (OverlayAsset overlayAsset : assets)
            slideshow.assets.put(overlayAsset.id != null ? overlayAsset.id : overlayAsset.source, toAsset(overlayAsset, root));

        slideshow.layout = new SlideshowOverlay.Layout();
        // Without displayWidth, the slides fill the whole overlay in its local coordinates,
        // (0,0)-(width,height).
        slideshow.layout.displayBounds = e.hasAttribute("displayWidth")
                ? rect(e, "displayX", "displayY", "displayWidth", "displayHeight")
                : new Rect(0, 0, bounds.width(), bounds.height());
        slideshow.layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        // Button bounds are read in the slideshow's local coordinates and are offset to the
        // slideshow's position when the button overlays are built.
        for (Element buttonElement : children(e, "button"))
        {
            SlideshowOverlay.Button button = new SlideshowOverlay.Button();
            button.bounds = rect(buttonElement, "x", "y", "width", "height");
            button.defaultId = string(buttonElement, "defaultId", null);
            button.selectedId = string(buttonElement, "selectedId", null);
            button.targetId = string(buttonElement, "targetId", null);
            button.stopEnabled = bool(buttonElement, "stopEnabled", false);
            slideshow.layout.buttons.add(button);
        }

        // The container takes the slideshow's own id, which is the target of every binding and
        // action below.
        MultiStateOverlay container = new MultiStateOverlay(id);
        container.bounds = bounds;
        container.contentDescriptionForAutomation = string(e, "contentDescriptionForAutomation", null);
        // A loopCount of 0 turns off the circular view, which also makes tap-to-advance stop at
        // the last slide.
        container.circularViewEnabled = slideshow.loopCount != 0;
        container.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        // The cross-fade delay is multiplied by 1000 and truncated by the int cast, so a 0.75
        // delay gives 750. Without cross-fading the transition duration is 0.
        container.stateTransitionDuration = slideshow.crossFadeImages ? (int) (slideshow.crossFadeImageDelay * 1000) : 0;

        // The order is reversed before button images are filtered out, so the first remaining
        // slide in the reversed order becomes the first state.
        List<String> slideIds = new ArrayList<String>(slideshow.assets.keySet());
        if (slideshow.reverseImageOrder)
            Collections.reverse(slideIds);
        for (String slideId : slideIds)
        {
            // Assets named as a button's default or selected image serve only as button art and
            // get no slide of their own.
            if (isButtonImage(slideshow, slideId))
                continue;
            MultiStateOverlay.State state = new MultiStateOverlay.State(slideId, container);
            // Each slide image gets its own copy of the display bounds, so changing one image's
            // bounds leaves the others untouched. Its id joins the slideshow id and the slide id
            // with a slash.
            ImageOverlay image = new ImageOverlay(id + "/" + slideId);
            image.bounds = new Rect(slideshow.layout.displayBounds);
            image.asset = slideshow.assets.get(slideId);
            image.scalingBehavior = ScalingBehavior.ISOMORPHIC;
            state.children.add(image);
            container.states.put(slideId, state);
        }
        // With no explicit default, the first state the states map iterates becomes the default.
        container.defaultState = defaultState(container, null);

        if (slideshow.tapEnabled)
        {
            // A tap moves one state forward; the constructor argument is the forward direction,
            // which readAction fills from isForwardDirection.
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = id;
            next.stopAtEnd = !container.circularViewEnabled;
            container.bindings.add(onEvent(OnEventOverlayBinding.Type.CLICK, id, next));
        }
        if (slideshow.autoStart)
        {
            // On entering view, a sequence first sleeps and then plays. For example,
            // autoStartDelay 1.5 and autoTransitionDuration 3 give a 1500 ms sleep and a play
            // delayInMs of 3000.
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = id;
            play.delayInMs = (int) (slideshow.autoTransitionDuration * 1000);
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.stateTransitionDurationInMs = container.stateTransitionDuration;
            play.loopCount = slideshow.loopCount;
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.target = id;
            sleep.timeInMs = (int) (slideshow.autoStartDelay * 1000);
            OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            sequence.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(sleep, play));
            container.bindings.add(onEvent(OnEventOverlayBinding.Type.ENTERVIEW, id, sequence));
        }
        // The container goes into out before its buttons, so the buttons follow it in the list.
        out.add(container);

        // index gives each button a distinct id: a slideshow with id show yields show/button0,
        // show/button1 and so on.
        int index = 0;
        for (SlideshowOverlay.Button slideButton : slideshow.layout.buttons)
        {
            ButtonOverlay button = new ButtonOverlay(id + "/button" + index++);
            button.bounds = new Rect(slideButton.bounds);
            // Moves the local button bounds into the coordinates of the slideshow bounds, so a
            // button at (10,10) in a slideshow at (200,300) lands at (210,310).
            button.bounds.offset(bounds.left, bounds.top);
            // A default or selected id that names no asset leaves that image null.
            button.normalAsset = slideshow.assets.get(slideButton.defaultId);
            button.selectedAsset = slideshow.assets.get(slideButton.selectedId);

            ChangeStateOverlayAction show = new ChangeStateOverlayAction();
            show.target = id;
            show.state = slideButton.targetId;
            BaseOverlayAction action = show;
            // With stopEnabled, the click stops playback and shows the target slide in parallel;
            // otherwise it only changes the state.
            if (slideButton.stopEnabled)
            {
                StopOverlayAction stop = new StopOverlayAction();
                stop.target = id;
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
                group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(stop, show));
                action = group;
            }
            // The binding's target is the container id, so the click acts on the slideshow's
            // states rather than on the button.
            button.bindings.add(onEvent(OnEventOverlayBinding.Type.CLICK, id, action));
            out.add(button);
        }
    }

    /**
     * True when the asset id is the default or selected image of any button; assetId must not be
     * null.
     */
    private static boolean isButtonImage(SlideshowOverlay slideshow, String assetId)
    {
        for (SlideshowOverlay.Button button : slideshow.layout.buttons)
            if (assetId.equals(button.defaultId) || assetId.equals(button.selectedId))
                return true;
        return false;
    }

    private static OnEventOverlayBinding onEvent(OnEventOverlayBinding.Type type, String target, BaseOverlayAction action)
    {
        OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
        binding.target = target;
        binding.action = action;
        return binding;
    }

    /**
     * An explicit id is looked up as given and yields null when no state has it. With no id, the
     * first state the map iterates is used, or null when there are no states.
     */
    private static MultiStateOverlay.State defaultState(MultiStateOverlay container, String stateId)
    {
        if (stateId != null)
            return container.states.get(stateId);
        return container.states.isEmpty() ? null : container.states.values().iterator().next();
    }

    /**
     * onEvent elements hold one action, match elements carry the MatchOverlayBinding fields. A
     * missing target is the overlay itself.
     */
    private static void readBindings(Element e, BindableOverlay overlay)
    {
        // All element children are scanned, but only onEvent and match become bindings; other tags
        // such as asset, state or overlay are passed over.
        for (Element child : children(e, null))
        {
            if (child.getTagName().equals("onEvent"))
            {
                // The binding's target defaults to the overlay id and is also the default target
                // for every action inside the binding.
                String target = string(child, "target", overlay.id);
                List<Element> actions = children(child, null);
                // Exactly one element child is required, so several actions must be wrapped in a
                // sequence or parallel element.
                if (actions.size() != 1)
                    throw new IllegalArgumentException("An onEvent binding needs one action");
                overlay.bindings.add(onEvent(OnEventOverlayBinding.Type.fromString(child.getAttribute("type")), target, readAction(actions.get(0), target)));
            }
            else if (child.getTagName().equals("match"))
            {
                MatchOverlayBinding match = new MatchOverlayBinding();
                match.attributeToMatch = string(child, "attributeToMatch", null);
                match.valueToMatch = string(child, "valueToMatch", null);
                match.attributeToSet = string(child, "attributeToSet", null);
                match.valueToSetIfMatch = string(child, "valueToSetIfMatch", null);
                match.valueToSetIfNoMatch = string(child, "valueToSetIfNoMatch", null);
                match.target = string(child, "target", overlay.id);
                overlay.bindings.add(match);
            }
        }
    }

    /**
     * Reads one action element recursively. sequence and parallel become groups of their child
     * actions, and every other known tag becomes a leaf action with a target. Group elements read
     * no target of their own, so their children fall back to defaultTarget. loopCount is read for
     * every kind, groups included, and an unknown tag throws IllegalArgumentException.
     */
    private static BaseOverlayAction readAction(Element e, String defaultTarget)
    {
        String name = e.getTagName();
        BaseOverlayAction result;

        if (name.equals("sequence") || name.equals("parallel"))
        {
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(name));
            group.actions = new ArrayList<BaseOverlayAction>();
            for (Element child : children(e, null))
                group.actions.add(readAction(child, defaultTarget));
            result = group;
        }
        else
        {
            OverlayAction action;
            if (name.equals("changeState"))
            {
                ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                changeState.state = string(e, "state", null);
                action = changeState;
            }
            else if (name.equals("nextState"))
            {
                // isForwardDirection defaults to true, so a bare nextState element moves forward.
                NextStateOverlayAction nextState = new NextStateOverlayAction(bool(e, "isForwardDirection", true));
                nextState.stopAtEnd = bool(e, "stopAtEnd", nextState.stopAtEnd);
                action = nextState;
            }
            else if (name.equals("openLink"))
            {
                // The uri is null when the attribute is absent; confirmation and in-app opening
                // default to false.
                action = new OpenLinkAction(e.hasAttribute("uri") ? Uri.parse(e.getAttribute("uri")) : null,
                        bool(e, "requestConfirmation", false), bool(e, "openInApp", false));
            }
            else if (name.equals("playSlideshow"))
            {
                PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                play.stopAtEnd = bool(e, "stopAtEnd", play.stopAtEnd);
                play.delayInMs = integer(e, "delayInMs", play.delayInMs);
                play.reverseDirection = bool(e, "reverseDirection", play.reverseDirection);
                play.toggle = bool(e, "toggle", play.toggle);
                play.stateTransitionDurationInMs = integer(e, "stateTransitionDurationInMs", play.stateTransitionDurationInMs);
                action = play;
            }
            else if (name.equals("setProperty"))
            {
                SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
                setProperty.propertyName = string(e, "propertyName", null);
                setProperty.propertyValue = string(e, "propertyValue", null);
                action = setProperty;
            }
            else if (name.equals("sleep"))
            {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.timeInMs = integer(e, "timeInMs", sleep.timeInMs);
                action = sleep;
            }
            else if (name.equals("start"))
            {
                StartOverlayAction start = new StartOverlayAction();
                start.stopAtEnd = bool(e, "stopAtEnd", start.stopAtEnd);
                action = start;
            }
            else if (name.equals("pause"))
                action = new PauseOverlayAction();
            else if (name.equals("reset"))
                action = new ResetOverlayAction();
            else if (name.equals("stop"))
                action = new StopOverlayAction();
            else
                throw new IllegalArgumentException("Unknown action " + name);

            // A target attribute overrides the target passed down from the binding or the
            // enclosing group.
            action.target = string(e, "target", defaultTarget);
            result = action;
        }

        result.loopCount = integer(e, "loopCount", result.loopCount);
        return result;
    }

    /**
     * The asset children of an element; an asset without width and height takes defaultSize.
     */
    private static List<OverlayAsset> readAssets(Element e, Dimension defaultSize)
    {
        List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        for (Element assetElement : children(e, "asset"))
        {
            OverlayAsset asset = new OverlayAsset();
            // Only the type is converted here; tag, id and source stay strings until toAsset or
            // the lookups use them.
            asset.type = AssetType.fromString(string(assetElement, "type", null));
            asset.size = new Dimension(integer(assetElement, "width", defaultSize.width), integer(assetElement, "height", defaultSize.height));
            asset.tag = string(assetElement, "tag", null);
            asset.source = assetElement.getAttribute("source");
            asset.id = string(assetElement, "id", null);
            assets.add(asset);
        }
        return assets;
    }

    /**
     * A pdf source may end in #n, the page's number, which the renderer counts from 1 (0 also
     * gives the first page); the file itself is the source without it.
     */
    private static Asset toAsset(OverlayAsset asset, File root)
    {
        // The file uri is built from the source after PdfUtils.getSourceWithoutPageIndex, while
        // the asset keeps the full source string.
        Uri uri = fileUri(PdfUtils.getSourceWithoutPageIndex(asset.source), root);
        switch (asset.type)
        {
        case PDF:
            Matcher matcher = PDF_PAGE_INDEX.matcher(asset.source);
            // Without a suffix the index is 0, and "a.pdf#12" gives 12. A digit run too long for
            // int makes parseInt throw NumberFormatException, which fails the whole read.
            int pageIndex = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
            return new PdfAsset(uri, asset.source, pageIndex, asset.size);
        case HTML:
            return new HtmlAsset(uri, asset.source, asset.size);
        // Every asset type other than PDF and HTML becomes a raster asset.
        default:
            return new RasterAsset(uri, asset.source, asset.size);
        }
    }

    /**
     * Converts the first asset whose tag equals the given tag; a null tag matches only untagged
     * assets. Returns null when nothing matches.
     */
    private static Asset asset(List<OverlayAsset> assets, String tag, File root)
    {
        for (OverlayAsset asset : assets)
            if (tag == null ? asset.tag == null : tag.equals(asset.tag))
                return toAsset(asset, root);
        return null;
    }

    /**
     * Like asset(), but converts every match in document order and returns an empty list when none
     * match.
     */
    private static List<Asset> assetList(List<OverlayAsset> assets, String tag, File root)
    {
        List<Asset> result = new ArrayList<Asset>();
        for (OverlayAsset asset : assets)
            if (tag == null ? asset.tag == null : tag.equals(asset.tag))
                result.add(toAsset(asset, root));
        return result;
    }

    /**
     * Returns the raw source of the first asset with this tag, or null if there is none; tag must
     * not be null here.
     */
    private static String source(List<OverlayAsset> assets, String tag)
    {
        for (OverlayAsset asset : assets)
            if (tag.equals(asset.tag))
                return asset.source;
        return null;
    }

    /**
     * Resolves the source relative to the content root; a null source gives a null uri.
     */
    private static Uri fileUri(String source, File root)
    {
        return (source == null) ? null : Uri.fromFile(new File(root, source));
    }

    /**
     * A local source wins over a uri attribute (an address the overlay opens or streams).
     */
    private static Uri uri(Element e, String source, File root)
    {
        if (source != null)
            return fileUri(source, root);
        return e.hasAttribute("uri") ? Uri.parse(e.getAttribute("uri")) : null;
    }

    /**
     * Matches Orientation names ignoring case; null means the article names no orientation.
     */
    private static Orientation orientation(String value)
    {
        if (value == null)
            return null;
        for (Orientation orientation : Orientation.values())
            if (orientation.name().equalsIgnoreCase(value))
                return orientation;
        throw new IllegalArgumentException("Unknown orientation " + value);
    }

    /**
     * Returns direct element children only, not deeper descendants, and skips text and comment
     * nodes. A null name keeps every element.
     */
    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element) node).getTagName())))
                result.add((Element) node);
        }
        return result;
    }

    /**
     * The attributes hold origin and size, while the Rect stores edges. x 10, y 20, width 100,
     * height 50 gives (10,20)-(110,70). Missing attributes count as 0, so an element with no size
     * gives an empty rect.
     */
    private static Rect rect(Element e, String x, String y, String width, String height)
    {
        int left = integer(e, x, 0);
        int top = integer(e, y, 0);
        return new Rect(left, top, left + integer(e, width, 0), top + integer(e, height, 0));
    }

    /**
     * Presence is tested with hasAttribute, so the default applies only when the attribute is
     * absent.
     */
    private static String string(Element e, String name, String defaultValue)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
    }

    /**
     * The value is trimmed first; "12.5" or "abc" throws NumberFormatException, an
     * IllegalArgumentException that readArticle wraps.
     */
    private static int integer(Element e, String name, int defaultValue)
    {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * The value is trimmed and parsed with Float.parseFloat; a value that is not a number throws
     * NumberFormatException, which readArticle wraps.
     */
    private static float number(Element e, String name, float defaultValue)
    {
        return e.hasAttribute(name) ? Float.parseFloat(e.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * Boolean.parseBoolean never throws: only "true", in any case, gives true, so "yes" or "1"
     * read as false.
     */
    private static boolean bool(Element e, String name, boolean defaultValue)
    {
        return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name and throws
     * IllegalArgumentException for anything else.
     */
    private static int color(Element e, String name, int defaultValue)
    {
        return e.hasAttribute(name) ? Color.parseColor(e.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * Splits on commas and trims each item, so "a, ,b " gives [a, b]. An absent attribute gives an
     * empty list.
     */
    private static List<String> list(Element e, String name)
    {
        List<String> result = new ArrayList<String>();
        if (e.hasAttribute(name))
            for (String item : e.getAttribute(name).split(","))
                if (!item.trim().isEmpty())
                    result.add(item.trim());
        return result;
    }
}
