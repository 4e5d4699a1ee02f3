package br.com.galvidor.shelf.extra.articlemodel;

/**
 * Marks types that contain overlay actions
 */
public interface IOverlayActionContainer
{
}
