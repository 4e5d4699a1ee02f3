/*
 * Logging categories used by DpsLog: each constant carries the tag passed to Log and an enabled
 * flag that DpsLog checks before writing anything. Most are enabled. The six built with false as a
 * second argument (ANALYTICS, BITMAP_POOLING, IMAGE_SIZE_OPTIMIZATION, GESTURE, PERFORMANCE,
 * RENDERER) write nothing.
 */
package br.com.galvidor.shelf.extra.debug.log;

public enum DpsLogCategory {

	// Note: make sure tags are no longer than 23 characters in length, or they will be truncated at runtime.

	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS", false),
	ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
	ARTICLE_UPDATE("ARTICLE_UPDATE"),
	ARTICLE_VIEW("ARTICLE_VIEW"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH_VIEW"),
	BACKDOOR("BACKDOOR"),
	BITMAP_POOLING("BITMAP_POOLING", false),
	BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
	BROWSE_VIEW("BROWSE_VIEW"),
	CHUNKS("CHUNKS"),
	CONFIG("CONFIG"),
	CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
	CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
	CONTENT_PROCESSING("CONTENT_PROCESSING"),
	DATABASE("DATABASE"),
	DELIVERY("DELIVERY"),
	DOWNLOAD("DOWNLOAD"),
	/**
	 * This tag is exactly 23 characters, the longest length kept without shortening.
	 */
	IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),
	DRAWER("DRAWER"),
	ENTITLEMENT("ENTITLEMENT"),
	ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
	FILE_PURGE("FILE_PURGE"),
	FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
	FRAGMENT("FRAGMENT"),
	GESTURE("GESTURE", false),
	HTML("HTML"),
	HUD("HUD"),
	HYPERLINKS("HYPERLINKS"),
	JS_BRIDGE("JS_BRIDGE"),
	LIBRARY_VIEW("LIBRARY_VIEW"),
	LOGGING("LOGGING"),
	LOG_TEST("LOG_TEST"),
	MEMORY("MEMORY"),
	METERING("METERING"),
	MODEL("MODEL"),
	MSO("MSO"),
	NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
	NETWORK("NETWORK"),
	OFFERS("OFFERS"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PARSING("PARSING"),
	PAYWALL("PAYWALL"),
	PDF("PDF"),
	PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
	PDF_HYPER_LINK("PDF_HYPER_LINK"),
	PERFORMANCE("PERFORMANCE", false),
	PINNING("PINNING"),
	PLUGIN("PLUGIN"),
	PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
	PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
	PLUGIN_DEVICE("PLUGIN_DEVICE"),
	PLUGIN_USER("PLUGIN_USER"),
	PREFETCH("PREFETCH"),
	PREFLIGHT("PREFLIGHT"),
	PROOFING("PROOFING"),
	PURCHASING("PURCHASING"),
	PUSH("PUSH"),
	RENDERER("RENDERER", false),
	SCROLL_VIEW("SCROLL_VIEW"),
	SETTINGS("SETTINGS"),
	SHARED_RESOURCE("SHARED_RESOURCE"),
	TEMPORARY("TEMPORARY"),
	UPGRADE("UPGRADE"),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	VIEW_CONTROLLER("VIEW_CONTROLLER"),
	WEBVIEW("WEBVIEW");

	/**
	 * Defaults to true; only the two-argument constructor overrides it, after the one-argument
	 * constructor has set the tag.
	 */
	private boolean _isEnabled = true;
	private final String _tag;

	DpsLogCategory(final String tag) {
		// A null tag becomes INVALIDTAG, and any tag longer than 23 characters keeps only its
		// first 23; EXTERNAL_INTENT_HANDLER, exactly 23 characters, is kept whole.
		_tag = tag == null ? "INVALIDTAG" : tag.length() > 23 ? tag.substring(0, 23) : tag;
	}

	DpsLogCategory(final String tag, final boolean isEnabled) {
		this(tag);
		_isEnabled = isEnabled;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	public String getTag() {
		return _tag;
	}
}
