/*
 * Immutable record of href, type, length and md5 string, with a natural ordering that places
 * larger lengths first.
 */
package br.com.galvidor.shelf.extra.model.vo;

public class Resource implements Comparable<Resource> {
	public final String href;
	public final String type;
	public final int length;
	public final String md5;

	public Resource(String href, String type, int length, String md5) {
		this.href = href;
		this.type = type;
		this.length = length;
		this.md5 = md5;
	}

	@Override
	public int compareTo(Resource another) {
		// The larger length sorts first: comparing 500 with 200 gives -1, equal lengths give 0,
		// and 200 with 500 gives 1; a null argument also gives 1.
		return another != null && length >= another.length ? (length > another.length ? -1 : 0)
		                                                    : 1;
	}
}
