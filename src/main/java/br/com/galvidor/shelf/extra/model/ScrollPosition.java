/*
 * Serializable base; subclasses must supply full equality and a separate interval-index-window
 * comparison.
 */
package br.com.galvidor.shelf.extra.model;

import java.io.Serializable;

/**
 * Describes a position within a collection.
 */
public abstract class ScrollPosition implements Serializable {

    @Override
    public abstract boolean equals(Object o);

    public abstract boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition);
}
