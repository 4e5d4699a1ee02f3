/*
 * Marker interface with no methods, implemented by the binding types stored in BindableOverlay
 * lists.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public interface IOverlayBinding
{
}
