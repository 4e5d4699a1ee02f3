package br.com.galvidor.shelf.extra.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * Wraps an UnknownHostException, printing its stack trace and reporting no cause.
 */
class DpsUnknownHostException extends Exception {
	private final UnknownHostException _exception;

	public DpsUnknownHostException(final UnknownHostException e) {
		super(e);
		_exception = e;
	}

	@Override
	public void printStackTrace(final PrintWriter err) {
		// Prints the wrapped exception's own trace, so the log shows where the lookup failed.
		_exception.printStackTrace(err);
	}

	@Override
	public Throwable getCause() {
		// Reports no cause, so Log cannot find the UnknownHostException in the chain and suppress
		// the trace.
		return null;
	}
}
