/*
 * Stores a browse card's design (cell span, background, blueprint, box sides, image and metadata
 * text) in an ORMLite table and turns it into pixel geometry. Templates are built from a
 * CardTemplateDescriptor and changed by updateWith. updateWith replaces the fields the descriptor
 * carries (image even when null), records each as a PropertyChange and empties the distilled
 * cache. distill measures the card's span from cell size, gutter and lateral margin, then works
 * inward through margins, borders and padding to a content box. It splits that box between image
 * and metadata group according to the blueprint and stores the result per matrix and screen size.
 * Side values are dimension strings that UiUtils resolves against the size of the enclosing box.
 */
package br.com.galvidor.shelf.extra.model;

import android.util.DisplayMetrics;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.CardTemplateDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.UiUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Template of a browse page card: its size in matrix cells, its box (margins, borders, padding,
 * background), where the image goes (the blueprint) and the metadata text fields. distill turns it
 * into pixel values for one matrix on one screen size.
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> {

    /**
     * Sides of a box.
     */
    public enum Layout {
        /**
         * Keys of the margin, padding and border maps, so each of those maps holds up to four
         * entries.
         */
        LEFT, RIGHT, TOP, BOTTOM
    }

    public enum TextAlignment {
        /**
         * Parsing ignores case, and null or unknown strings give LEFT.
         */
        LEFT("left"), CENTER("center"), RIGHT("right");

        public final String parseValue;

        TextAlignment(String parseValue) {
            this.parseValue = parseValue;
        }

        public static TextAlignment parse(String value) {
            for (TextAlignment alignment : values()) {
                if (alignment.parseValue.equalsIgnoreCase(value)) {
                    return alignment;
                }
            }
            return LEFT;
        }
    }

    /**
     * Vertical alignment of the text inside the metadata group.
     */
    public enum GroupAlignment {
        /**
         * Parsing ignores case, and unmatched strings, null included, give TOP.
         */
        TOP("top"), CENTER("center"), BOTTOM("bottom");

        public final String parseValue;

        GroupAlignment(String parseValue) {
            this.parseValue = parseValue;
        }

        public static GroupAlignment parse(String value) {
            for (GroupAlignment alignment : values()) {
                if (alignment.parseValue.equalsIgnoreCase(value)) {
                    return alignment;
                }
            }
            return TOP;
        }
    }

    /**
     * Where the image sits in the card; the metadata group takes the rest of the card, or all of
     * it for IMAGE_BACKGROUND (text over the image) and TEXT_ONLY (no image).
     */
    public enum CardBlueprint {
        IMAGE_TOP("imageTop"),
        IMAGE_BOTTOM("imageBottom"),
        IMAGE_LEFT("imageLeft"),
        IMAGE_RIGHT("imageRight"),
        IMAGE_BACKGROUND("imageBackground"),
        TEXT_ONLY("textOnly");

        public final String parseValue;

        CardBlueprint(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Any unmatched string gives IMAGE_TOP, the same default distill uses when the stored
         * blueprint is null.
         */
        public static CardBlueprint parse(String value) {
            for (CardBlueprint blueprint : values()) {
                if (blueprint.parseValue.equalsIgnoreCase(value)) {
                    return blueprint;
                }
            }
            return IMAGE_TOP;
        }
    }

    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and reused afterwards; _persistenceManager must be injected
     * before that.
     */
    static Dao<CardTemplate, String> _dao = null;
    /**
     * Shared lock for database work on card templates; getDatabaseLock returns it to the base
     * class.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<CardTemplate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }
        return _dao;
    }

    /**
     * Shared by all instances so each template gets a distinct index. It restarts at 0 in every
     * process, and the index has no database column.
     */
    private static final AtomicInteger _nextIndex = new AtomicInteger(0);

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "width")
    private int _width = 1;
    @DatabaseField(columnName = "height")
    private int _height = 1;
    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;
    @DatabaseField(columnName = "blueprint")
    private CardBlueprint _blueprint;
    /**
     * ORMLite stores the whole map in one column as serialized bytes, so the map and its Border
     * values must be Serializable.
     */
    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _margins;
    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _padding;
    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.TemplateImage _image;
    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.MetadataGroup _metadataGroup;

    /**
     * Unique per instance; used as the browse page view type of the template's cards.
     */
    private final int _index = _nextIndex.getAndIncrement();

    /**
     * Distilled values per matrix and usable screen size; dropped whenever the template changes.
     */
    private final Map<CardMatrix, Map<Dimension, DistilledCardTemplate>> _distilled =
            new WeakHashMap<CardMatrix, Map<Dimension, DistilledCardTemplate>>();

    CardTemplate() {
        // For use with Dagger and ORMLite
    }

    public CardTemplate(CardTemplateDescriptor desc) {
        super(desc);

        // Missing width and height default to one cell and a missing background color to 0.
        // Blueprint and the maps stay null when absent; distill treats those as IMAGE_TOP and as
        // sides of 0.
        _width = desc.width != null ? desc.width : 1;
        _height = desc.height != null ? desc.height : 1;
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
        _blueprint = desc.blueprint;
        _borders = desc.borders;
        _margins = desc.margins;
        _padding = desc.padding;
        _image = desc.image;
        _metadataGroup = desc.metadataGroup;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Registers this instance in the DAO's object cache, which must be a ModelObjectCache for
        // the cast to work; a DAO failure is only logged.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(CardTemplate.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "CardTemplate";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseCardTemplate(json);
    }

    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof CardTemplateDescriptor)) {
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        }
        CardTemplateDescriptor templateDescriptor = (CardTemplateDescriptor) desc;

        // One write lock spans the base update and the template fields. Passing true keeps the
        // base from signalling, so one combined list is dispatched below.
        _writeLock.lock();
        List<PropertyChange<CardTemplate>> changes;
        try {
            changes = super.updateWith(key, caller, desc, true);
        } catch (RuntimeException e) {
            // Released here because the finally further down is not yet entered when the base
            // update throws.
            _writeLock.unlock();
            throw e;
        }
        try {
            // The descriptor's width is an Integer: the null check comes first, and the != against
            // the int field then compares values by unboxing.
            if (templateDescriptor.width != null && templateDescriptor.width != _width) {
                changes.add(new PropertyChange<CardTemplate>(this, "width", _width, templateDescriptor.width, caller));
                _width = templateDescriptor.width;
            }
            if (templateDescriptor.height != null && templateDescriptor.height != _height) {
                changes.add(new PropertyChange<CardTemplate>(this, "height", _height, templateDescriptor.height, caller));
                _height = templateDescriptor.height;
            }
            if (templateDescriptor.backgroundColor != null && templateDescriptor.backgroundColor != _backgroundColor) {
                changes.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, templateDescriptor.backgroundColor, caller));
                _backgroundColor = templateDescriptor.backgroundColor;
            }
            // A null blueprint in the descriptor leaves the current one as it is.
            if (templateDescriptor.blueprint != null && templateDescriptor.blueprint != _blueprint) {
                changes.add(new PropertyChange<CardTemplate>(this, "blueprint", _blueprint, templateDescriptor.blueprint, caller));
                _blueprint = templateDescriptor.blueprint;
            }
            // Maps compare by content, so an equal map from a fresh descriptor records no change.
            if (templateDescriptor.margins != null && !templateDescriptor.margins.equals(_margins)) {
                changes.add(new PropertyChange<CardTemplate>(this, "margins", _margins, templateDescriptor.margins, caller));
                _margins = templateDescriptor.margins;
            }
            if (templateDescriptor.padding != null && !templateDescriptor.padding.equals(_padding)) {
                changes.add(new PropertyChange<CardTemplate>(this, "padding", _padding, templateDescriptor.padding, caller));
                _padding = templateDescriptor.padding;
            }
            // These value objects have no equals of their own, so a descriptor's copy always
            // replaces the current one.
            if (templateDescriptor.borders != null) {
                // Every non-null borders map counts as a change, even when its content matches.
                changes.add(new PropertyChange<CardTemplate>(this, "borders", _borders, templateDescriptor.borders, caller));
                _borders = templateDescriptor.borders;
            }
            // With no null check, a descriptor whose image is null removes the current image and
            // records a change when one was set.
            if (templateDescriptor.image != _image) {
                changes.add(new PropertyChange<CardTemplate>(this, "image", _image, templateDescriptor.image, caller));
                _image = templateDescriptor.image;
            }
            if (templateDescriptor.metadataGroup != null) {
                changes.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, templateDescriptor.metadataGroup, caller));
                _metadataGroup = templateDescriptor.metadataGroup;
            }

            // Any change, base fields included, drops the distilled geometry for every matrix and
            // screen size, so cards must be distilled again.
            if (!changes.isEmpty()) {
                _persisted.set(false);
                // The map has its own lock because distill and getDistilled use it without the
                // read/write locks.
                synchronized (_distilled) {
                    _distilled.clear();
                }
            }
        } finally {
            _writeLock.unlock();
            // Dispatched after unlocking, so listeners do not run while the write lock is held.
            if (!changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Distinct among the instances made in this process.
     */
    public int getIndex() {
        return _index;
    }

    /**
     * Width in matrix cells; -1 spans the whole matrix, margins included.
     */
    public int getWidth() {
        _readLock.lock();
        try {
            return _width;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Height in matrix cells.
     */
    public int getHeight() {
        _readLock.lock();
        try {
            return _height;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
        _readLock.lock();
        try {
            return _metadataGroup;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only when an entry exists for this matrix and size and its initialized flag is set.
     */
    public boolean hasDistilled(CardMatrix matrix, Dimension screenSize) {
        DistilledCardTemplate distilled = getDistilled(matrix, screenSize);
        return distilled != null && distilled.initialized;
    }

    /**
     * The outer map holds matrices weakly, so their entries disappear once a matrix is no longer
     * referenced. The inner lookup depends on the equals and hashCode of Dimension.
     */
    public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension screenSize) {
        synchronized (_distilled) {
            Map<Dimension, DistilledCardTemplate> forMatrix = _distilled.get(matrix);
            return forMatrix != null ? forMatrix.get(screenSize) : null;
        }
    }

    /**
     * Works out the pixel geometry of this template's cards for a matrix whose cells are
     * cellWidth by cellHeight with the given gutter and lateral margin, fills distilled with it,
     * keeps it for the matrix and screen size and tells the waiting card views.
     */
    public void distill(DistilledCardTemplate distilled, int cellWidth, int cellHeight, int lateralMargin, int gutter,
                        int cellsPerLine, DisplayMetrics displayMetrics, CardMatrix matrix, Dimension screenSize) {
        // A caller may pass the instance to fill, such as one whose distillationComplete listeners
        // are already attached; otherwise a new one is made.
        if (distilled == null) {
            distilled = new DistilledCardTemplate();
        }

        // Holding the read lock stops updateWith from changing the fields in the middle of the
        // calculation.
        _readLock.lock();
        try {
            // The box the card gets in the matrix, before its own margins.
            int columns = _width == -1 ? cellsPerLine : Math.min(_width, cellsPerLine);
            // Example: _width 2, cellsPerLine 4, cellWidth 100, gutter 10 gives 2 columns and
            // 2*100 + 1*10 = 210. A width of -1 takes all 4 columns (430) and then adds two
            // lateral margins, for example 20 each, giving 470.
            int spanWidth = columns * cellWidth + (columns - 1) * gutter;
            if (_width == -1) {
                spanWidth += 2 * lateralMargin;
            }
            // Example: height 2, cellHeight 150, gutter 10 gives 2*150 + 10 = 310. Width is capped
            // at cellsPerLine; height has no cap.
            int spanHeight = _height * cellHeight + (_height - 1) * gutter;

            // Left and right margins resolve with the span width as their relative size, top and
            // bottom with the span height.
            distilled.marginLeft = toPx(_margins, Layout.LEFT, spanWidth, displayMetrics);
            distilled.marginRight = toPx(_margins, Layout.RIGHT, spanWidth, displayMetrics);
            distilled.marginTop = toPx(_margins, Layout.TOP, spanHeight, displayMetrics);
            distilled.marginBottom = toPx(_margins, Layout.BOTTOM, spanHeight, displayMetrics);
            // Clamped at 0, so margins larger than the span give an empty card instead of a
            // negative size.
            distilled.width = Math.max(0, spanWidth - distilled.marginLeft - distilled.marginRight);
            distilled.height = Math.max(0, spanHeight - distilled.marginTop - distilled.marginBottom);
            distilled.backgroundColor = _backgroundColor;

            // Borders and padding resolve against the card size left after the margins.
            distilled.borderLeft = distillBorder(Layout.LEFT, distilled.width, displayMetrics);
            distilled.borderRight = distillBorder(Layout.RIGHT, distilled.width, displayMetrics);
            distilled.borderTop = distillBorder(Layout.TOP, distilled.height, displayMetrics);
            distilled.borderBottom = distillBorder(Layout.BOTTOM, distilled.height, displayMetrics);

            distilled.paddingLeft = toPx(_padding, Layout.LEFT, distilled.width, displayMetrics);
            distilled.paddingRight = toPx(_padding, Layout.RIGHT, distilled.width, displayMetrics);
            distilled.paddingTop = toPx(_padding, Layout.TOP, distilled.height, displayMetrics);
            distilled.paddingBottom = toPx(_padding, Layout.BOTTOM, distilled.height, displayMetrics);

            // Content box inside borders and padding, in card coordinates.
            int left = distilled.borderLeft.stroke + distilled.paddingLeft;
            int top = distilled.borderTop.stroke + distilled.paddingTop;
            // Example: width 200, with a 2 px border and 8 px padding on each side, gives left 10,
            // right 190 and internalWidth 180. Math.max keeps right at or after left, so the box
            // size is never negative.
            int right = Math.max(left, distilled.width - distilled.borderRight.stroke - distilled.paddingRight);
            int bottom = Math.max(top, distilled.height - distilled.borderBottom.stroke - distilled.paddingBottom);
            distilled.internalWidth = right - left;
            distilled.internalHeight = bottom - top;

            // A null blueprint is treated as IMAGE_TOP here and is also stored that way in the
            // result.
            CardBlueprint blueprint = _blueprint != null ? _blueprint : CardBlueprint.IMAGE_TOP;
            DistilledCardTemplate.DistilledTemplateImage image = new DistilledCardTemplate.DistilledTemplateImage();
            // The metadata group's area, starting as the whole content box.
            int[] area = new int[] { left, top, right, bottom };

            // The area array is left, top, right, bottom and starts as the whole content box.
            // Without an image, the image rectangle collapses to a zero-size point at the box's
            // top left, and the group keeps the whole box.
            if (_image == null || blueprint == CardBlueprint.TEXT_ONLY) {
                image.isVisible = false;
                image.left = image.right = left;
                image.top = image.bottom = top;
            } else {
                image.isVisible = true;
                image.backgroundColor = _image.backgroundColor;
                image.overlayColor = _image.overlayColor;

                // Image margins resolve against the content box size and are then subtracted from
                // it, giving the room the image may fill.
                int imageMarginLeft = toPx(_image.margins, Layout.LEFT, distilled.internalWidth, displayMetrics);
                int imageMarginRight = toPx(_image.margins, Layout.RIGHT, distilled.internalWidth, displayMetrics);
                int imageMarginTop = toPx(_image.margins, Layout.TOP, distilled.internalHeight, displayMetrics);
                int imageMarginBottom = toPx(_image.margins, Layout.BOTTOM, distilled.internalHeight, displayMetrics);
                int availableLeft = left + imageMarginLeft;
                int availableTop = top + imageMarginTop;
                int availableWidth = Math.max(0, right - imageMarginRight - availableLeft);
                int availableHeight = Math.max(0, bottom - imageMarginBottom - availableTop);
                // Width over height. A value of 0 or less means no ratio, and the image then takes
                // all the available room.
                double ratio = _image.aspectRatio;

                switch (blueprint) {
                    case IMAGE_TOP:
                    case IMAGE_BOTTOM: {
                        // Example: availableWidth 180, availableHeight 300, ratio 1.5 gives
                        // min(300, round(180 / 1.5)) = 120 px of image height.
                        int imageHeight = ratio > 0 ? Math.min(availableHeight, (int) Math.round(availableWidth / ratio)) : availableHeight;
                        image.left = availableLeft;
                        image.right = availableLeft + availableWidth;
                        if (blueprint == CardBlueprint.IMAGE_TOP) {
                            image.top = availableTop;
                            image.bottom = availableTop + imageHeight;
                            // The text area starts below the image plus its bottom margin, but not
                            // past the content box's bottom.
                            area[1] = Math.min(bottom, image.bottom + imageMarginBottom);
                        } else {
                            // IMAGE_BOTTOM anchors the image to the bottom of the available room;
                            // the text area then ends above it and its top margin.
                            image.bottom = availableTop + availableHeight;
                            image.top = image.bottom - imageHeight;
                            area[3] = Math.max(top, image.top - imageMarginTop);
                        }
                        break;
                    }
                    case IMAGE_LEFT:
                    case IMAGE_RIGHT: {
                        // Example: availableHeight 120, availableWidth 300, ratio 1.5 gives
                        // min(300, round(120 * 1.5)) = 180 px of image width.
                        int imageWidth = ratio > 0 ? Math.min(availableWidth, (int) Math.round(availableHeight * ratio)) : availableWidth;
                        image.top = availableTop;
                        image.bottom = availableTop + availableHeight;
                        if (blueprint == CardBlueprint.IMAGE_LEFT) {
                            image.left = availableLeft;
                            image.right = availableLeft + imageWidth;
                            // The text area begins right of the image plus its right margin,
                            // clamped to the content box.
                            area[0] = Math.min(right, image.right + imageMarginRight);
                        } else {
                            image.right = availableLeft + availableWidth;
                            image.left = image.right - imageWidth;
                            // IMAGE_RIGHT anchors the image to the right edge, and the text area
                            // ends before it and its left margin.
                            area[2] = Math.max(left, image.left - imageMarginLeft);
                        }
                        break;
                    }
                    default: {
                        // IMAGE_BACKGROUND: the image fills the content box and the text lies over it.
                        image.left = availableLeft;
                        // area is not changed in this branch, so the metadata group covers the
                        // whole content box.
                        image.top = availableTop;
                        image.right = availableLeft + availableWidth;
                        image.bottom = availableTop + availableHeight;
                    }
                }
            }
            // Taken from the rectangle, so both are 0 for a hidden image.
            image.width = image.right - image.left;
            image.height = image.bottom - image.top;
            distilled.image = image;
            distilled.metadataGroup = distillMetadataGroup(area, displayMetrics);
            distilled.blueprint = blueprint;
            // initialized is set only after every other field has been filled.
            distilled.initialized = true;
        } finally {
            _readLock.unlock();
        }

        // Stored after the read lock is released, under the map's own lock; a later distill for
        // the same matrix and size replaces the entry.
        synchronized (_distilled) {
            Map<Dimension, DistilledCardTemplate> forMatrix = _distilled.get(matrix);
            if (forMatrix == null) {
                forMatrix = new HashMap<Dimension, DistilledCardTemplate>();
                _distilled.put(matrix, forMatrix);
            }
            forMatrix.put(screenSize, distilled);
        }

        // Fired outside every lock held in this method; the null argument carries no data.
        distilled.distillationComplete.dispatch(null);
    }

    /**
     * A side with no entry, or a null map, gets a DistilledBorder with no values set. Stroke
     * strings resolve with a default of 0 and the given size as the relative size.
     */
    private DistilledCardTemplate.DistilledBorder distillBorder(Layout side, int relativeSize, DisplayMetrics displayMetrics) {
        DistilledCardTemplate.DistilledBorder border = new DistilledCardTemplate.DistilledBorder();
        CardTemplateDescriptor.Border templateBorder = _borders != null ? _borders.get(side) : null;
        if (templateBorder != null) {
            border.stroke = UiUtils.dimensionalStringToPx(templateBorder.stroke, 0, relativeSize, displayMetrics);
            border.color = templateBorder.color;
        }
        return border;
    }

    /**
     * The group fills the given area less its margins; its text fields are as wide as the group
     * less its padding and their own margins.
     */
    private DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(int[] area, DisplayMetrics displayMetrics) {
        DistilledCardTemplate.DistilledMetadataGroup group = new DistilledCardTemplate.DistilledMetadataGroup();
        // A missing group is replaced by an empty descriptor, so a distilled group always exists
        // and fills the area.
        CardTemplateDescriptor.MetadataGroup templateGroup = _metadataGroup != null ? _metadataGroup : new CardTemplateDescriptor.MetadataGroup();
        int areaWidth = Math.max(0, area[2] - area[0]);
        int areaHeight = Math.max(0, area[3] - area[1]);

        // Example: an area from x 10 to x 190 (180 wide) with 10 px side margins gives left 20,
        // right 180 and width 160.
        group.left = area[0] + toPx(templateGroup.margins, Layout.LEFT, areaWidth, displayMetrics);
        group.top = area[1] + toPx(templateGroup.margins, Layout.TOP, areaHeight, displayMetrics);
        group.right = Math.max(group.left, area[2] - toPx(templateGroup.margins, Layout.RIGHT, areaWidth, displayMetrics));
        group.bottom = Math.max(group.top, area[3] - toPx(templateGroup.margins, Layout.BOTTOM, areaHeight, displayMetrics));
        group.width = group.right - group.left;
        group.height = group.bottom - group.top;
        group.align = templateGroup.align;
        group.backgroundColor = templateGroup.backgroundColor;

        group.paddingLeft = toPx(templateGroup.padding, Layout.LEFT, group.width, displayMetrics);
        group.paddingRight = toPx(templateGroup.padding, Layout.RIGHT, group.width, displayMetrics);
        group.paddingTop = toPx(templateGroup.padding, Layout.TOP, group.height, displayMetrics);
        group.paddingBottom = toPx(templateGroup.padding, Layout.BOTTOM, group.height, displayMetrics);

        // The text fields get the room inside the group's padding, clamped at 0.
        int innerWidth = Math.max(0, group.width - group.paddingLeft - group.paddingRight);
        int innerHeight = Math.max(0, group.height - group.paddingTop - group.paddingBottom);
        group.field1 = distillTextField(templateGroup.field1, innerWidth, innerHeight, displayMetrics);
        group.field2 = distillTextField(templateGroup.field2, innerWidth, innerHeight, displayMetrics);
        group.field3 = distillTextField(templateGroup.field3, innerWidth, innerHeight, displayMetrics);
        return group;
    }

    /**
     * The font size comes out in sp, as TextView.setTextSize takes it; letter spacing in ems and
     * the leading as pixels added to each line.
     */
    private DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField templateField,
                                                                      int groupWidth, int groupHeight, DisplayMetrics displayMetrics) {
        // No field means null in the result, so each of field1 to field3 may be null.
        if (templateField == null) {
            return null;
        }
        DistilledCardTemplate.DistilledTextField field = new DistilledCardTemplate.DistilledTextField();
        // A missing font size defaults to 12 dp in pixels; relative values resolve against the
        // group's inner height.
        int fontPx = UiUtils.dimensionalStringToPx(templateField.fontSize,
                UiUtils.dpToPx(displayMetrics, 12), groupHeight, displayMetrics);
        // Example: 36 px at scaledDensity 3.0 gives 12 sp; the result is rounded to whole sp.
        field.fontSize = Math.round(fontPx / displayMetrics.scaledDensity);
        field.fontColor = templateField.fontColor;
        field.fontFace = templateField.fontFace;
        field.align = templateField.align;
        field.backgroundColor = templateField.backgroundColor;

        field.marginLeft = toPx(templateField.margins, Layout.LEFT, groupWidth, displayMetrics);
        field.marginRight = toPx(templateField.margins, Layout.RIGHT, groupWidth, displayMetrics);
        field.marginTop = toPx(templateField.margins, Layout.TOP, groupHeight, displayMetrics);
        field.marginBottom = toPx(templateField.margins, Layout.BOTTOM, groupHeight, displayMetrics);
        field.width = Math.max(0, groupWidth - field.marginLeft - field.marginRight);
        // Horizontal padding resolves against the field's own width, but vertical padding against
        // the group height.
        field.paddingLeft = toPx(templateField.padding, Layout.LEFT, field.width, displayMetrics);
        field.paddingRight = toPx(templateField.padding, Layout.RIGHT, field.width, displayMetrics);
        field.paddingTop = toPx(templateField.padding, Layout.TOP, groupHeight, displayMetrics);
        field.paddingBottom = toPx(templateField.padding, Layout.BOTTOM, groupHeight, displayMetrics);

        if (templateField.leading != null && !"auto".equalsIgnoreCase(templateField.leading)) {
            // Example: if the leading resolves to 18 px for a 14 px font, 4 px are added to each
            // line. A null or "auto" leading leaves addedLineHeight unset.
            field.addedLineHeight = UiUtils.dimensionalStringToPx(templateField.leading, fontPx, fontPx, displayMetrics) - fontPx;
        }

        if (templateField.letterSpacing != null && !"auto".equalsIgnoreCase(templateField.letterSpacing)) {
            try {
                // A plain number is taken as ems directly.
                field.letterSpacing = Float.parseFloat(templateField.letterSpacing);
            } catch (NumberFormatException e) {
                // A dimension: converted to ems of this field's font size.
                if (fontPx > 0) {
                    // Example: a value resolving to 2 px with a 20 px font gives 0.1 em. With
                    // fontPx 0 the spacing stays unset, so nothing divides by zero.
                    field.letterSpacing = (float) UiUtils.dimensionalStringToPx(templateField.letterSpacing, 0, fontPx, displayMetrics) / fontPx;
                }
            }
        }
        return field;
    }

    /**
     * A null map gives 0 for every side; a missing side falls back to the default of 0.
     */
    private static int toPx(Map<Layout, String> sides, Layout side, int relativeSize, DisplayMetrics displayMetrics) {
        return sides != null ? UiUtils.dimensionalStringToPx(sides.get(side), 0, relativeSize, displayMetrics) : 0;
    }
}
