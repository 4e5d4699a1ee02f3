/*
 * Turns delivery-service JSON responses into publication, collection, article, banner, layout,
 * card template and elements-page descriptors. Each public parse method reads the stream into a
 * tree with readRoot, hands the root object to a private node parser, and rethrows any
 * RuntimeException from field mapping as EntityDeliveryServiceParserException. The node parsers
 * are layered: parseEntity fills the fields and links common to every entity, parseContent adds
 * content metadata, and parseDynamicContent adds the trusted flag. Collections recurse into their
 * embedded elements, layout and card templates, and an elements page chooses a parser per entry
 * from its entityType. Small static helpers treat a missing field and a JSON null alike and return
 * null, so callers can tell an unset value from a false or zero one.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.enums.EntityType;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.BannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CardTemplateDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DownSamplesLinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DynamicBannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ElementsDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.IslandDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LayoutDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.PublicationDescriptor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the delivery service's entity JSON into descriptors. Every entity carries entityId,
 * entityName, version, the dates and its links under "_links" (name to {"href", extra fields},
 * "self" giving the selfHref). Entries of an elements page are read as shells: the full entity is
 * fetched from its self href when it is needed.
 */
@Singleton
public class EntityDeliveryServiceParser {

    /**
     * Field-injected and not set by the constructor; readRoot builds the parser for every call
     * from it, so it must be in place before any parse method runs.
     */
    @Inject
    JsonFactory _jsonFactory;

    /**
     * Used only to turn the factory's parser into a tree; it is created once and reused for every
     * call on this instance.
     */
    private final ObjectMapper _mapper = new ObjectMapper();

    @Inject
    public EntityDeliveryServiceParser() {
    }

    //
    // Entry points
    //

    public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
        // readRoot sits outside the try because it already throws the parser exception; the try
        // only wraps RuntimeExceptions raised while mapping fields, such as a
        // NumberFormatException from color or from a non-numeric downSamples key.
        JsonNode node = readRoot(in);
        try {
            PublicationDescriptor desc = new PublicationDescriptor();
            // A publication gets only the base entity fields and links, not the content metadata
            // that parseContent adds.
            parseEntity(desc, node);
            desc.title = text(node, "title");
            desc.productIds = stringList(node, "productIds");
            desc.socialSharingEnabled = bool(node, "socialSharingEnabled");
            desc.searchEnabled = bool(node, "searchEnabled");
            desc.searchPreflightEnabled = bool(node, "searchPreflightEnabled");
            desc.searchProductionEnabled = bool(node, "searchProductionEnabled");
            // Each variant is stored under its own JSON key, and one whose value is missing, null
            // or not an object adds nothing; a response with only topLevelPhoneContent adds a
            // single entry keyed "topLevelPhoneContent".
            for (String key : new String[] { "topLevelContent", "topLevelTabletContent", "topLevelPhoneContent" }) {
                if (node.path(key).isObject()) {
                    // Top-level content is parsed as a full collection, so its embedded elements,
                    // layout and card templates are read too.
                    desc.topLevelContent.put(key, parseCollectionNode(node.get(key)));
                }
            }
            return desc;
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseCollectionNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseArticleNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseBannerNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public DynamicBannerDescriptor parseDynamicBanner(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseDynamicBannerNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseLayoutNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseCardTemplateNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readRoot(in);
        try {
            return parseElementsNode(node);
        } catch (RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    /**
     * A shell layout for a collection's layout link; its href is the layout's selfHref and the
     * link's entityId and entityName extras name it.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
        // linkToShell takes the id and name from the link's otherData, which parseLink fills with
        // the link's scalar members as text.
        LayoutDescriptor desc = new LayoutDescriptor();
        linkToShell(desc, link);
        return desc;
    }

    //
    // Entities
    //

    private CollectionDescriptor parseCollectionNode(JsonNode node) throws EntityDeliveryServiceParserException {
        CollectionDescriptor desc = new CollectionDescriptor();
        // Entity and content fields first, then the collection-specific ones below.
        parseContent(desc, node);
        desc.openTo = text(node, "openTo");
        desc.readingPosition = text(node, "readingPosition");
        desc.horizontalNavigation = bool(node, "horizontalNavigation");
        desc.allowDownload = bool(node, "allowDownload");
        desc.isIssue = bool(node, "isIssue");
        desc.maxSize = integer(node, "maxSize");
        // Values are stored through asText, so a number or boolean value is kept as its text form,
        // for example 5 becomes "5".
        if (node.path("restrictedCollectionMap").isObject()) {
            desc.restrictedCollectionMap = new HashMap<String, String>();
            Iterator<Map.Entry<String, JsonNode>> fields = node.get("restrictedCollectionMap").fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                desc.restrictedCollectionMap.put(field.getKey(), field.getValue().asText());
            }
        }

        // path yields a missing node instead of null when _embedded is absent, so each check below
        // simply fails and leaves its field untouched.
        JsonNode embedded = node.path("_embedded");
        if (embedded.path("elements").isObject()) {
            desc.elements = parseElementsNode(embedded.get("elements"));
        }
        if (embedded.path("layout").isObject()) {
            // An embedded layout is complete only together with the collection's embedded card
            // templates; CollectionDependencyHelper clears the flag when they are there.
            desc.layout = parseLayoutNode(embedded.get("layout"));
            // Has to come after parseLayoutNode, because parseEntity inside it has just set
            // isShell to false.
            desc.layout.isShell = true;
        } else if (desc.links.containsKey("layout")) {
            desc.layout = linkToLayoutDescriptor(desc.links.get("layout"));
        }
        // Embedded templates are parsed in full, with isShell false, unlike the shells parseLinks
        // builds from a "cardTemplates" link array.
        if (embedded.path("cardTemplates").isArray()) {
            desc.cardTemplates = new ArrayList<CardTemplateDescriptor>();
            for (JsonNode template : embedded.get("cardTemplates")) {
                desc.cardTemplates.add(parseCardTemplateNode(template));
            }
        }
        return desc;
    }

    private ArticleDescriptor parseArticleNode(JsonNode node) throws EntityDeliveryServiceParserException {
        ArticleDescriptor desc = new ArticleDescriptor();
        parseDynamicContent(desc, node);
        desc.accessState = text(node, "accessState");
        desc.hideFromBrowsePage = bool(node, "hideFromBrowsePage");
        desc.isFitToScreen = bool(node, "isFitToScreen");
        // formatVersion is converted only when present; otherwise the descriptor's field is left
        // as it was.
        String formatVersion = text(node, "formatVersion");
        if (formatVersion != null) {
            desc.formatVersion = Version.fromString(formatVersion);
        }
        desc.isMigrated = bool(node, "isMigrated");
        desc.articleText = text(node, "articleText");
        return desc;
    }

    private BannerDescriptor parseBannerNode(JsonNode node) throws EntityDeliveryServiceParserException {
        BannerDescriptor desc = new BannerDescriptor();
        parseContent(desc, node);
        desc.tapAction = text(node, "tapAction");
        return desc;
    }

    private DynamicBannerDescriptor parseDynamicBannerNode(JsonNode node) throws EntityDeliveryServiceParserException {
        DynamicBannerDescriptor desc = new DynamicBannerDescriptor();
        parseDynamicContent(desc, node);
        return desc;
    }

    private LayoutDescriptor parseLayoutNode(JsonNode node) throws EntityDeliveryServiceParserException {
        LayoutDescriptor desc = new LayoutDescriptor();
        parseEntity(desc, node);
        desc.layoutType = text(node, "layoutType");
        desc.cellsPerLine = integer(node, "cellsPerLine");
        if (hasValue(node, "cellAspectRatio")) {
            // Read as a double and narrowed to float, so 1.3333333333 becomes 1.3333334f.
            desc.cellAspectRatio = (float) node.get("cellAspectRatio").asDouble();
        }
        desc.lateralMargin = text(node, "lateralMargin");
        desc.topMargin = text(node, "topMargin");
        desc.gutter = text(node, "gutter");
        // Here a missing color sets the field to null, whereas the card template parser keeps the
        // descriptor's existing color.
        desc.backgroundColor = color(node, "backgroundColor");
        desc.useBackgroundImage = bool(node, "useBackgroundImage");
        // Each island's top and left come back as Integer and stay null when the island omits
        // them.
        if (node.path("islands").isArray()) {
            desc.islands = new ArrayList<IslandDescriptor>();
            for (JsonNode islandNode : node.get("islands")) {
                IslandDescriptor island = new IslandDescriptor();
                island.top = integer(islandNode, "top");
                island.left = integer(islandNode, "left");
                island.cardType = text(islandNode, "cardType");
                desc.islands.add(island);
            }
        }
        return desc;
    }

    private CardTemplateDescriptor parseCardTemplateNode(JsonNode node) throws EntityDeliveryServiceParserException {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        parseEntity(desc, node);
        // The blueprint text goes to CardBlueprint.parse as found, including null when the field
        // is absent.
        desc.blueprint = CardTemplate.CardBlueprint.parse(text(node, "blueprint"));
        desc.width = integer(node, "width");
        desc.height = integer(node, "height");
        // Colors overwrite only when present, so a value the descriptor already carried survives a
        // missing or null field.
        Integer backgroundColor = color(node, "backgroundColor");
        if (backgroundColor != null) {
            desc.backgroundColor = backgroundColor;
        }
        JsonNode borders = node.path("borders");
        // One lookup per side constant; the Border already held in desc.borders for that side is
        // edited in place rather than replaced.
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            JsonNode borderNode = borders.path(sideName(side));
            if (borderNode.isObject()) {
                CardTemplateDescriptor.Border border = desc.borders.get(side);
                if (hasValue(borderNode, "stroke")) {
                    border.stroke = text(borderNode, "stroke");
                }
                Integer borderColor = color(borderNode, "color");
                if (borderColor != null) {
                    border.color = borderColor;
                }
            }
        }
        // Only the sides present in the JSON are written into the existing maps.
        parseSides(desc.margins, node.path("margins"));
        parseSides(desc.padding, node.path("padding"));

        JsonNode imageNode = node.path("image");
        if (imageNode.isObject()) {
            // A fresh TemplateImage replaces desc.image whenever an image object is present; when
            // it is absent desc.image is not touched.
            CardTemplateDescriptor.TemplateImage image = new CardTemplateDescriptor.TemplateImage();
            parseSides(image.margins, imageNode.path("margins"));
            if (hasValue(imageNode, "aspectRatio")) {
                image.aspectRatio = imageNode.get("aspectRatio").asDouble();
            }
            Integer imageBackground = color(imageNode, "backgroundColor");
            if (imageBackground != null) {
                image.backgroundColor = imageBackground;
            }
            Integer overlayColor = color(imageNode, "overlayColor");
            if (overlayColor != null) {
                image.overlayColor = overlayColor;
            }
            image.source = text(imageNode, "source");
            desc.image = image;
        }

        JsonNode groupNode = node.path("metadataGroup");
        if (groupNode.isObject()) {
            // Unlike the image, the existing metadataGroup is edited in place.
            CardTemplateDescriptor.MetadataGroup group = desc.metadataGroup;
            parseSides(group.margins, groupNode.path("margins"));
            parseSides(group.padding, groupNode.path("padding"));
            if (hasValue(groupNode, "align")) {
                group.align = CardTemplate.GroupAlignment.parse(text(groupNode, "align"));
            }
            Integer groupBackground = color(groupNode, "backgroundColor");
            if (groupBackground != null) {
                group.backgroundColor = groupBackground;
            }
            // A missing or non-object field sets the slot to null, since parseTextField returns
            // null for it.
            group.field1 = parseTextField(groupNode.path("field1"));
            group.field2 = parseTextField(groupNode.path("field2"));
            group.field3 = parseTextField(groupNode.path("field3"));
        }
        return desc;
    }

    private CardTemplateDescriptor.TextField parseTextField(JsonNode node) {
        // The node comes from path, so an absent field arrives as a missing node rather than null
        // and fails this check.
        if (!node.isObject()) {
            return null;
        }
        CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
        parseSides(field.margins, node.path("margins"));
        parseSides(field.padding, node.path("padding"));
        if (hasValue(node, "align")) {
            field.align = CardTemplate.TextAlignment.parse(text(node, "align"));
        }
        field.fontFace = text(node, "fontFace");
        // Font size, leading and letter spacing are kept as text, so "12" stays "12" rather than
        // becoming a number.
        if (hasValue(node, "fontSize")) {
            field.fontSize = text(node, "fontSize");
        }
        Integer fontColor = color(node, "fontColor");
        if (fontColor != null) {
            field.fontColor = fontColor;
        }
        Integer backgroundColor = color(node, "backgroundColor");
        if (backgroundColor != null) {
            field.backgroundColor = backgroundColor;
        }
        if (hasValue(node, "leading")) {
            field.leading = text(node, "leading");
        }
        if (hasValue(node, "letterSpacing")) {
            field.letterSpacing = text(node, "letterSpacing");
        }
        if (hasValue(node, "text")) {
            field.text = text(node, "text");
        }
        return field;
    }

    private ElementsDescriptor parseElementsNode(JsonNode node) throws EntityDeliveryServiceParserException {
        ElementsDescriptor desc = new ElementsDescriptor();
        parseEntity(desc, node);
        desc.totalNumberOfItems = integer(node, "totalNumberOfItems");
        desc.elements = new ArrayList<ContentDescriptor>();
        // path makes a missing "elements" array iterate nothing, which leaves an empty list rather
        // than null.
        for (JsonNode elementNode : node.path("elements")) {
            String typeName = text(elementNode, "entityType");
            EntityType type = EntityType.parse(typeName);
            ContentDescriptor element;
            // The entry's own entityType picks the parser; VIEW entries are read as collections.
            if (type == EntityType.ARTICLE) {
                element = parseArticleNode(elementNode);
            } else if (type == EntityType.VIEW) {
                element = parseCollectionNode(elementNode);
            } else if (type == EntityType.BANNER) {
                element = parseBannerNode(elementNode);
            } else if (type == EntityType.DYNAMIC_BANNER) {
                element = parseDynamicBannerNode(elementNode);
            } else {
                // Entries of any other type are logged and dropped, so the list can be shorter
                // than the JSON array and than totalNumberOfItems.
                DpsLog.w(DpsLogCategory.PARSING, "Skipping element of unknown entityType %s", typeName);
                continue;
            }
            // Set after parsing because parseEntity, run inside each node parser, clears the flag.
            element.isShell = true;
            desc.elements.add(element);
        }
        return desc;
    }

    //
    // Shared parts
    //

    private void parseEntity(EntityDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException {
        // A parsed entity counts as complete; callers that want a shell set the flag again
        // afterwards.
        desc.isShell = false;
        desc.entityId = text(node, "entityId");
        desc.name = text(node, "entityName");
        desc.version = text(node, "version");
        desc.published = date(node, "published");
        desc.created = date(node, "created");
        desc.modified = date(node, "modified");
        desc.url = text(node, "url");
        desc.sortValue = text(node, "sortValue");
        desc.publicationId = text(node, "publicationId");
        // An id "urn:{publicationId}:..." names the publication when the field is missing.
        if (desc.publicationId == null && desc.entityId != null && desc.entityId.startsWith("urn:")) {
            // For "urn:pub1:article:a1" the split gives ["urn", "pub1", "article", "a1"] and
            // "pub1" is taken; an id of just "urn:" splits into one element, so index 1 throws and
            // the entry point rethrows it as the parser exception.
            desc.publicationId = desc.entityId.split(":")[1];
        }
        // A missing _links gives a missing node whose fields iterate nothing, so links becomes an
        // empty map rather than null.
        desc.links = parseLinks(node.path("_links"));
        // selfHref stays null when there is no self link.
        if (desc.links.containsKey("self")) {
            desc.selfHref = desc.links.get("self").href;
        }
    }

    private void parseContent(ContentDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException {
        parseEntity(desc, node);
        // When ContentDescriptor declares its own sortValue that hides the EntityDescriptor field,
        // the cast reads the value parseEntity stored and copies it to the field seen through
        // ContentDescriptor.
        desc.sortValue = ((EntityDescriptor) desc).sortValue;
        desc.title = text(node, "title");
        desc.shortTitle = text(node, "shortTitle");
        desc.longAbstract = text(node, "abstract");
        desc.shortAbstract = text(node, "shortAbstract");
        // keywords changes only when an array is present, while productIds below is set to null
        // when absent.
        List<String> keywords = stringList(node, "keywords");
        if (keywords != null) {
            desc.keywords = new ArrayList<String>(keywords);
        }
        desc.productIds = stringList(node, "productIds");
        desc.department = text(node, "department");
        desc.category = text(node, "category");
        desc.author = text(node, "author");
        desc.authorUrl = text(node, "authorUrl");
        desc.isAd = bool(node, "isAd");
        desc.adType = text(node, "adType");
        desc.adCategory = text(node, "adCategory");
        desc.advertiser = text(node, "advertiser");
        desc.importance = text(node, "importance");
        desc.socialShareUrl = text(node, "socialShareUrl");
        desc.availabilityDate = date(node, "availabilityDate");
    }

    private void parseDynamicContent(DynamicContentDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException {
        parseContent(desc, node);
        // Articles and dynamic banners both go through here to add isTrustedContent on top of the
        // content fields.
        desc.isTrustedContent = bool(node, "isTrustedContent");
    }

    /**
     * Each "_links" member is a link object; the "cardTemplates" member is an array of card
     * template links, kept as shell card template descriptors under otherData "cardTemplates".
     */
    private Map<String, LinkDescriptor> parseLinks(JsonNode linksNode) {
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        Iterator<Map.Entry<String, JsonNode>> fields = linksNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            JsonNode value = field.getValue();
            // An object member becomes one link keyed by its member name.
            if (value.isObject()) {
                links.put(name, parseLink(name, value));
            } else if (value.isArray() && "cardTemplates".equals(name)) {
                List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
                for (JsonNode templateLink : value) {
                    CardTemplateDescriptor template = new CardTemplateDescriptor();
                    // Each array entry is parsed with the same name and turned into a shell; an
                    // entry that is not an object has no fields, so its shell gets a null
                    // selfHref.
                    linkToShell(template, parseLink(name, templateLink));
                    templates.add(template);
                }
                LinkDescriptor link = new LinkDescriptor();
                link.name = name;
                link.otherData = new HashMap<String, Object>();
                link.otherData.put("cardTemplates", templates);
                links.put(name, link);
            } else {
                // Scalars, nulls and any other arrays end up here and are left out of the map.
                DpsLog.w(DpsLogCategory.PARSING, "Skipping unexpected link %s", name);
            }
        }
        return links;
    }

    /**
     * "href" is the link; "downSamples" maps an image size to its href; any other member is kept
     * as text in otherData.
     */
    private LinkDescriptor parseLink(String name, JsonNode node) {
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        // Allocated for each parsed link, so the otherData null check in linkToShell always passes
        // for links made here.
        link.otherData = new HashMap<String, Object>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if ("href".equals(field.getKey())) {
                // Taken through asText, so a numeric href still becomes a string.
                link.href = value.asText();
            } else if ("downSamples".equals(field.getKey()) && value.isObject()) {
                link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
                // The TreeMap orders sizes numerically: keys "1024" and "256" come out as 256 then
                // 1024. Integer.valueOf throws on a non-numeric key, which the entry point
                // rethrows as the parser exception.
                link.downSamplesDescriptor.downSamples = new TreeMap<Integer, String>();
                Iterator<Map.Entry<String, JsonNode>> samples = value.fields();
                while (samples.hasNext()) {
                    Map.Entry<String, JsonNode> sample = samples.next();
                    link.downSamplesDescriptor.downSamples.put(Integer.valueOf(sample.getKey()), sample.getValue().asText());
                }
            } else if (value.isValueNode() && !value.isNull()) {
                link.otherData.put(field.getKey(), value.asText());
            }
        }
        return link;
    }

    /**
     * Makes desc a shell of the entity the link points at.
     */
    private static void linkToShell(EntityDescriptor desc, LinkDescriptor link) {
        desc.isShell = true;
        desc.selfHref = link.href;
        if (link.otherData != null) {
            // The casts assume text values, as parseLink stores; a missing key leaves the id or
            // name null.
            desc.entityId = (String) link.otherData.get("entityId");
            desc.name = (String) link.otherData.get("entityName");
        }
        LinkDescriptor self = new LinkDescriptor();
        self.name = "self";
        self.href = link.href;
        // links is replaced by a map holding only "self", so the shell's self link and selfHref
        // carry the same href.
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("self", self);
    }

    private static void parseSides(Map<CardTemplate.Layout, String> sides, JsonNode node) {
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            // Absent or null sides leave any entry already in the map as it is.
            if (hasValue(node, sideName(side))) {
                sides.put(side, node.get(sideName(side)).asText());
            }
        }
    }

    private static String sideName(CardTemplate.Layout side) {
        // The enum constant name lowercased is the JSON key, so a constant named LEFT is looked up
        // as "left".
        return side.name().toLowerCase();
    }

    //
    // Values
    //

    private JsonNode readRoot(InputStream in) throws EntityDeliveryServiceParserException {
        try {
            // A null tree and any root that is not an object, such as an array or a bare string,
            // are rejected.
            JsonNode node = _mapper.readTree(_jsonFactory.createParser(in));
            if (node == null || !node.isObject()) {
                throw new EntityDeliveryServiceParserException("The delivery service response is not a JSON object");
            }
            return node;
        } catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    private static boolean hasValue(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // A missing field and an explicit JSON null are treated the same way.
        return value != null && !value.isNull();
    }

    private static String text(JsonNode node, String field) {
        // asText gives the text form of scalars, so a numeric 3 becomes "3".
        return hasValue(node, field) ? node.get(field).asText() : null;
    }

    private static Boolean bool(JsonNode node, String field) {
        // Returning null rather than false lets callers tell a missing flag from a false one.
        return hasValue(node, field) ? node.get(field).asBoolean() : null;
    }

    private static Integer integer(JsonNode node, String field) {
        // asInt yields 0 for text that is not a number instead of failing.
        return hasValue(node, field) ? node.get(field).asInt() : null;
    }

    private static List<String> stringList(JsonNode node, String field) {
        // A missing or non-array field gives null; an empty array gives an empty list.
        if (!node.path(field).isArray()) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (JsonNode value : node.get(field)) {
            result.add(value.asText());
        }
        return result;
    }

    /**
     * RFC 3339 date text, e.g. "2016-04-01T12:00:00Z".
     */
    private static Date date(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        try {
            // The field's text, null when absent, is handed to BaseXmlParser, and its
            // ParseException becomes the parser exception.
            return BaseXmlParser.parseDateString(text(node, field));
        } catch (ParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    /**
     * An ARGB color: a number, or "#RRGGBB" (opaque) / "#AARRGGBB" text.
     */
    private static Integer color(JsonNode node, String field) {
        if (!hasValue(node, field)) {
            return null;
        }
        JsonNode value = node.get(field);
        if (value.isNumber()) {
            // The number is read as a long and the cast keeps its low 32 bits, so 4294901760
            // (0xFFFF0000) becomes -65536.
            return (int) value.asLong();
        }
        String hex = value.asText().trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // Text that is not hex throws NumberFormatException, which the entry point rethrows as the
        // parser exception.
        long argb = Long.parseLong(hex, 16);
        // "#336699" has six digits and gets full alpha, giving 0xFF336699; "#80336699" keeps its
        // 0x80 alpha. Shorter text is not expanded: "#FFF" becomes 0xFF000FFF.
        if (hex.length() <= 6) {
            argb |= 0xFF000000L;
        }
        // The cast keeps the low 32 bits, so opaque colors are negative ints; 0xFF336699 becomes
        // -13408615.
        return (int) argb;
    }
}
