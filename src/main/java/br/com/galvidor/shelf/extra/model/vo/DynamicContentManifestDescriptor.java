/*
 * Describes a dynamic content manifest: its versions, modification date, index type and location,
 * overlays location, and the resources it lists.
 */
package br.com.galvidor.shelf.extra.model.vo;

import br.com.galvidor.shelf.extra.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public Date dateModified = null;
	public String indexType = null;
	public String indexHRef = null;
	public String overlaysHRef = null;
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public Resource[] sharedResources = null;

	/**
	 * Does an exact, case-sensitive match against "text/html"; calling equals on the literal makes
	 * a null indexType return false instead of throwing.
	 */
	public boolean isHtmlIndexType() {
		return "text/html".equals(indexType);
	}
}
