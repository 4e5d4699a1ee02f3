/*
 * Holds a manifest's format and target viewer versions, resources by key, shared resources in
 * insertion order, and a map from each shared Resource to its joined record.
 */
package br.com.galvidor.shelf.extra.model.vo;

import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public final List<Resource> sharedResources = new ArrayList<Resource>();
	/**
	 * Resource does not override equals or hashCode, so keys here match only the same instance;
	 * all three collections are final, so they can be filled but not replaced.
	 */
	public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();
}
