/*
 * A link's href and name, with optional down-sample links and a map for any other attributes.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.Map;

public class LinkDescriptor {
    public String href = null;
    public String name = null;
    public DownSamplesLinkDescriptor downSamplesDescriptor = null;
    public Map<String, Object> otherData = null;
}
