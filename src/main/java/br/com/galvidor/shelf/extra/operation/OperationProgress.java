/*
 * Read-only view of an operation's progress as a percentage and as current and maximum counts.
 */
package br.com.galvidor.shelf.extra.operation;

public interface OperationProgress
{
	public double getProgressPercent();

	public long getMaxProgress();

	public long getCurrentProgress();
}
