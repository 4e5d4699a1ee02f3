/*
 * Holds ad placement settings for one overlay: a provider and slot name, keyword sets to target
 * and to block, and key-value pairs.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
    /* public */
    public String provider = "";
    public String slotName = "";
    /**
     * Linked sets keep insertion order and drop duplicate keywords; both start empty rather than
     * null.
     */
    public Set<String> keywords = new LinkedHashSet<String>();
    public Set<String> blockingKeywords = new LinkedHashSet<String>();
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();

    public AdOverlay(String elementId)
    {
        super(elementId);
    }
}
