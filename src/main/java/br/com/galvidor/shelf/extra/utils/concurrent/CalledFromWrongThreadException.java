/*
 * Unchecked exception that carries only a caller-supplied message, so throwing it needs no throws
 * clause.
 */
package br.com.galvidor.shelf.extra.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {
	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String message) {
		super(message);
	}
}
