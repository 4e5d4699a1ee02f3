/*
 * Adds no fields or methods to DynamicContentDescriptor, so it differs from it only by type.
 */
package br.com.galvidor.shelf.extra.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {
}
