package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.utils.KeyValidator;

/**
 * 
 * <p>
 * OperationOwners are given operations to manage. If a given operation is "complete" (i.e., is done changing that state of the OperationOwner) then the
 * operation completes.
 * </p>
 */
public interface OperationOwner extends KeyValidator
{
	/**
	 * Records an operation as acting on this owner.
	 */
	public void registerOperation(Operation< ? > operation);

	public void operationComplete(Operation< ? > operation);

	/**
	 * The single operation currently allowed to change this owner's state, or null.
	 */
	public Operation< ? > getCurrentStateChangingOperation();



}
