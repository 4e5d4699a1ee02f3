package br.com.galvidor.shelf.extra.collectionview.controller;

/**
 * Container class for load at.
 */
public class LoadAtTarget {
	/** A type @see LoadAt.Type */
	public final LoadAt.Type type;
	/** A link to an extension of LoadAt.Target */
	public final LoadAt.Target target;

	/**
	 * Pairs a load type with a target. Both are stored as given.
	 */
	public LoadAtTarget(LoadAt.Type type, LoadAt.Target target) {
		this.type = type;
		this.target = target;
	}
}
