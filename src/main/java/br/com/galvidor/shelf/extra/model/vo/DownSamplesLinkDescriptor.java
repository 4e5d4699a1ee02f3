/*
 * Holds a map from integer keys to link strings for down-samples, null until assigned.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
    public Map<Integer, String> downSamples = null;
}
