/*
 * Defers building a shared resource update check until an operation is needed, handing the stored
 * reference to the operation factory on each create call. The entity id is read once in the
 * constructor, so logging needs no later access to the reference.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationCreator;
import br.com.galvidor.shelf.extra.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator
{
	private final UnversionedReference<SharedResource> _reference;
	private final String _sharedResourceId;
	private final OperationFactory _operationFactory;

	public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, OperationFactory operationFactory)
	{
		_reference = reference;
		_sharedResourceId = _reference.getEntityId();
		_operationFactory = operationFactory;
	}

	@Override
	public Operation create()
	{
		return _operationFactory.createSharedResourceUpdateCheckOperation(_reference);
	}

	@Override
	public String getStringForLogging()
	{
		return _sharedResourceId;
	}
}
