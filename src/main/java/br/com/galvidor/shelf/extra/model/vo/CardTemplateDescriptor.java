/*
 * Describes how a card is drawn: its blueprint, size, background colour, and per-side borders,
 * margins and padding, plus an optional image and a metadata group of up to three text fields.
 * Each nested type implements Serializable with its own writeObject and readObject pair. Each
 * writer first writes a version long and then a fixed sequence of values, and the matching reader
 * must consume them in exactly that order. The constructors of types that hold side maps fill all
 * four Layout sides, so those maps are never empty on a fresh instance.
 */
package br.com.galvidor.shelf.extra.model.vo;

import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.CardTemplate.CardBlueprint;
import br.com.galvidor.shelf.extra.model.CardTemplate.GroupAlignment;
import br.com.galvidor.shelf.extra.model.CardTemplate.Layout;
import br.com.galvidor.shelf.extra.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {

    public CardBlueprint blueprint;
    public Integer width = null;
    public Integer height = null;
    /**
     * Starts non-null, unlike width and height, so a fresh template has a background colour even
     * when none is supplied.
     */
    public Integer backgroundColor = 0xFFFFFF;

    /**
     * Keyed by side; the constructor puts a default Border under each of the four sides, so a
     * lookup for any side returns non-null on a fresh instance.
     */
    public HashMap<CardTemplate.Layout, Border> borders = new HashMap<>();
    public HashMap<CardTemplate.Layout, String> margins = new HashMap<>();
    public HashMap<CardTemplate.Layout, String> padding = new HashMap<>();

    /**
     * Stroke string and colour for one side of the card, serialized by hand as a version long,
     * then stroke, then colour.
     */
    public static class Border implements Serializable {
        private static final long serialVersionUID = 1L;

        public String stroke = "0dip";
        public int color = -1;

        /**
         * The leading long keeps the stream layout fixed; readObject reads and discards it, so
         * changing this value alone does not make older streams fail to load.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeLong(serialVersionUID);

            stream.writeObject(stroke);
            stream.writeInt(color);
        }

        /**
         * Reads values back in the same order writeObject wrote them; reordering only one side
         * shifts every later value onto the wrong field.
         */
        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            // Skip the version marker
            stream.readLong();

            stroke = (String) stream.readObject();
            color = stream.readInt();
        }
    }
    /**
     * Optional image block of a card, holding per-side margins, aspect ratio, colours and a source
     * string.
     */
    public static class TemplateImage implements Serializable {
        private static final long serialVersionUID = 1L;

        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public double aspectRatio = 0d;
        public int backgroundColor = 0xFFFFFF;
        public int overlayColor = 0xFFFFFF;
        public String source = null;

        /**
         * Puts the same default margin on all four sides, so a new image has a complete margins
         * map.
         */
        public TemplateImage() {
            margins.put(Layout.LEFT, "0dip");
            margins.put(Layout.RIGHT, "0dip");
            margins.put(Layout.TOP, "0dip");
            margins.put(Layout.BOTTOM, "0dip");
        }

        /**
         * Writes the version long, then margins, aspect ratio, overlay colour and source, in the
         * order readObject below expects.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeLong(serialVersionUID);

            stream.writeObject(margins);
            stream.writeDouble(aspectRatio);
            stream.writeInt(overlayColor);
            stream.writeObject(source);
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            // Skip the version marker
            stream.readLong();

            // This is a raw cast, so the key and value types are not checked here; a mismatched
            // entry only fails later, when a value is used as a String.
            margins = (HashMap) stream.readObject();
            aspectRatio = stream.readDouble();
            overlayColor = stream.readInt();
            source = (String) stream.readObject();
        }
    }
    /**
     * One text line of a card, with its own margins, padding, alignment, font settings, leading,
     * letter spacing and text.
     */
    public static class TextField implements Serializable {
        private static final long serialVersionUID = 1L;

        public HashMap<CardTemplate.Layout, String> margins = new HashMap<Layout, String>();
        public HashMap<CardTemplate.Layout, String> padding = new HashMap<Layout, String>();
        public TextAlignment align = TextAlignment.LEFT;
        public String fontFace = null;

        public String fontSize = "12dip";
        public int fontColor = 0xFF000000;
        public int backgroundColor = 0xFFFFFF;

        public String leading = "auto";
        public String letterSpacing = "auto";

        public String text = "";

        /**
         * Both side maps start filled for all four Layout sides, so a get for any side returns a
         * value on a fresh instance.
         */
        public TextField() {
            margins.put(Layout.LEFT, "0dip");
            margins.put(Layout.RIGHT, "0dip");
            margins.put(Layout.TOP, "0dip");
            margins.put(Layout.BOTTOM, "0dip");

            padding.put(Layout.LEFT, "0dip");
            padding.put(Layout.RIGHT, "0dip");
            padding.put(Layout.TOP, "0dip");
            padding.put(Layout.BOTTOM, "0dip");
        }

        /**
         * Sequence: version long, margins, padding, align, fontFace, fontSize, fontColor as a raw
         * int, leading, letterSpacing, text; readObject depends on this exact order and on
         * fontColor being read with readInt.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeLong(serialVersionUID);

            stream.writeObject(margins);
            stream.writeObject(padding);
            stream.writeObject(align);
            stream.writeObject(fontFace);
            stream.writeObject(fontSize);
            stream.writeInt(fontColor);
            stream.writeObject(leading);
            stream.writeObject(letterSpacing);
            stream.writeObject(text);
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            // Skip the version marker
            stream.readLong();

            margins = (HashMap) stream.readObject();
            padding = (HashMap) stream.readObject();
            // align is an enum, so Java serialization restores it by name and gives back the same
            // TextAlignment constant.
            align = (TextAlignment) stream.readObject();
            fontFace = (String) stream.readObject();
            fontSize = (String) stream.readObject();
            fontColor = stream.readInt();
            leading = (String) stream.readObject();
            letterSpacing = (String) stream.readObject();
            text = (String) stream.readObject();
        }
    }
    /**
     * Groups up to three optional TextField slots with shared margins, padding, vertical alignment
     * and background colour; each slot is null until filled.
     */
    public static class MetadataGroup implements Serializable {
        private static final long serialVersionUID = 1L;

        public HashMap<CardTemplate.Layout, String> margins = new HashMap<Layout, String>();
        public HashMap<CardTemplate.Layout, String> padding = new HashMap<Layout, String>();
        public TextField field1 = null;
        public TextField field2 = null;
        public TextField field3 = null;
        public GroupAlignment align = GroupAlignment.TOP;
        public int backgroundColor = 0xFFFFFF;

        /**
         * Uses the same four-side defaults as TextField, applied to the group as a whole.
         */
        public MetadataGroup() {
            margins.put(Layout.LEFT, "0dip");
            margins.put(Layout.RIGHT, "0dip");
            margins.put(Layout.TOP, "0dip");
            margins.put(Layout.BOTTOM, "0dip");

            padding.put(Layout.LEFT, "0dip");
            padding.put(Layout.RIGHT, "0dip");
            padding.put(Layout.TOP, "0dip");
            padding.put(Layout.BOTTOM, "0dip");
        }

        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeLong(serialVersionUID);

            stream.writeObject(margins);
            stream.writeObject(padding);
            // Each nested TextField goes through its own writeObject, so a null slot is written as
            // a null reference and a present one carries its own version long.
            stream.writeObject(field1);
            stream.writeObject(field2);
            stream.writeObject(field3);
            stream.writeObject(align);
            stream.writeInt(backgroundColor);
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            // Skip the version marker
            stream.readLong();

            margins = (HashMap) stream.readObject();
            padding = (HashMap) stream.readObject();
            // A slot written as null reads back as null, and the cast passes for it, so missing
            // fields survive a round trip.
            field1 = (TextField) stream.readObject();
            field2 = (TextField) stream.readObject();
            field3 = (TextField) stream.readObject();
            align = (GroupAlignment) stream.readObject();
            backgroundColor = stream.readInt();
        }
    }

    /**
     * Null means the card has no image, whereas metadataGroup below is created eagerly and is
     * present on every new template.
     */
    public TemplateImage image = null;
    public MetadataGroup metadataGroup = new MetadataGroup();

    /**
     * Puts a separate Border instance on each side rather than sharing one, so changing one side's
     * stroke or colour leaves the other sides unchanged.
     */
    public CardTemplateDescriptor() {
        borders.put(Layout.LEFT, new Border());
        borders.put(Layout.RIGHT, new Border());
        borders.put(Layout.TOP, new Border());
        borders.put(Layout.BOTTOM, new Border());

        margins.put(Layout.LEFT, "0dip");
        margins.put(Layout.RIGHT, "0dip");
        margins.put(Layout.TOP, "0dip");
        margins.put(Layout.BOTTOM, "0dip");

        padding.put(Layout.LEFT, "0dip");
        padding.put(Layout.RIGHT, "0dip");
        padding.put(Layout.TOP, "0dip");
        padding.put(Layout.BOTTOM, "0dip");
    }
}
