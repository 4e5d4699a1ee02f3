/*
 * When a publication's descriptor changes, brings its top-level collection up to date. The
 * descriptor's top-level collection is looked up or created through the entity factory and wrapped
 * in an unversioned reference. If that collection differs from the one the current publication
 * points to, it is either refreshed or checked for updates, and the method blocks until the work
 * completes.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.PublicationDescriptor;

public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation
{
	private UnversionedReference<Publication> _publication;

	public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity)
	{
		super(entity);
		_publication = entity;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// Any descriptor that is not a PublicationDescriptor fails here with ClassCastException.
		PublicationDescriptor desc = (PublicationDescriptor)newDesc;
		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
		if (topLevelContentDescriptor == null)
		{
			throw new Exception("No top level collection in the publication descriptor");
		}
		
		Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
		
		UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
		
		// Work happens only when the top-level collection changed; if the current publication
		// already points at the same entity id, the collection is left as is.
		if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId()))
		{
			// A shell is refreshed outright and anything else gets an update check; both branches
			// block on waitForCompletion, so the collection work is finished when this method
			// returns.
			if (reference.getCurrent().isShell())
			{
				reference.getCurrent().refresh().waitForCompletion();
			}
			else
			{
				reference.checkForUpdate(true, false).waitForCompletion();
			}			
		}
	}
}
