/*
 * Lifecycle states an operation reports; OperationList gives failure handling only to FAILED.
 */
package br.com.galvidor.shelf.extra.operation;

public enum OperationState
{
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED,
}
