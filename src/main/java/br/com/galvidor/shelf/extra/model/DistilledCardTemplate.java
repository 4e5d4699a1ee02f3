/*
 * Holds a card's resolved layout and style values as public mutable fields, grouped into nested
 * holders for borders, the image, text fields and a metadata group. Each instance gets its own
 * distillationComplete signal from a static SignalFactory that is filled by static injection. That
 * injection must run before any instance is constructed. blueprint keeps a reference to the
 * CardTemplate blueprint alongside the resolved values.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Resolved layout and styling values of a card, taken from a card template.
 */
public class DistilledCardTemplate {
	public static class DistilledBorder {
		public int stroke;
		public int color;
	}
	
	public static class DistilledTemplateImage {
		public int top;
		public int right;
		public int bottom;
		public int left;
		public int width;
		public int height;
		public int backgroundColor=0;
		public boolean isVisible;
		public int overlayColor;
	}
	
	public static class DistilledTextField {
		public int fontColor;
		public int fontSize;
		public String fontFace;
		public float letterSpacing;
		public int width;
		public CardTemplate.TextAlignment align;
		public int marginLeft;
		public int marginRight;
		public int marginTop;
		public int marginBottom;
		public int paddingLeft;
		public int paddingRight;
		public int paddingTop;
		public int paddingBottom;
		public int backgroundColor=0;
		public int addedLineHeight;
	}
	
	public static class DistilledMetadataGroup {
		public int top;
		public int right;
		public int bottom;
		public int left;
		public int width;
		public int height;
		public CardTemplate.GroupAlignment align;
		/**
		 * The group holds up to three text fields, and each reference stays null until something
		 * assigns it.
		 */
		public DistilledTextField field1;
		public DistilledTextField field2;
		public DistilledTextField field3;
		public int paddingLeft;
		public int paddingRight;
		public int paddingTop;
		public int paddingBottom;
		public int backgroundColor=0;
	}
	
	public int width;
	public int height;
	public int backgroundColor;
	public int internalWidth;
	public int internalHeight;
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	/**
	 * Each side has its own border holder, and all four are null until assigned.
	 */
	public DistilledBorder borderLeft;
	public DistilledBorder borderRight;
	public DistilledBorder borderTop;
	public DistilledBorder borderBottom;
	public DistilledTemplateImage image;
	public DistilledMetadataGroup metadataGroup;
	
	@Inject static SignalFactory _signalFactory;

	/**
	 * The constructor creates this signal for each instance, and it carries no payload.
	 */
	public SignalFactory.SignalImpl<Void> distillationComplete;
	/**
	 * Starts false, and no code in this class changes it.
	 */
	public boolean initialized = false;
	
	public CardTemplate.CardBlueprint blueprint;
	
	public DistilledCardTemplate() {
		// Reads the static factory at construction time; if static injection has not run yet, the
		// field is null and this line throws NullPointerException.
		distillationComplete = _signalFactory.createSignal();
	}
}
