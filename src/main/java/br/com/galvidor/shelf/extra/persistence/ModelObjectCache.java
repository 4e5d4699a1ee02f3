package br.com.galvidor.shelf.extra.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
	
	@Inject
	ObjectGraph applicationGraph;
	
    @Inject
    public ModelObjectCache() {
        // true makes ReferenceObjectCache hold weak references, so entries can be dropped once no
        // other code holds the object.
        super(true);
    }
	
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		// Check if the client is trying to add the same object
		T obj = get(clazz, id);
		// Identity comparison. Putting the instance already cached skips both the store and the
		// injection, so postConstruct is not repeated for it.
		if(obj != data) {
			super.put(clazz, id, data);
			
			// Inject values from the object graph in the dependency injection framework (Dagger)
			if(data instanceof Persistent && ((Persistent)data).shouldPostConstruct()) {
				applicationGraph.inject(data);
				
				// Notify the object that its construction is complete
				((Persistent)data).postConstruct();	
			}
		}
	}	
	
	/**
	 * Stores without graph injection or postConstruct, for objects that need neither.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		// Check if the client is trying to add the same object
		T obj = get(clazz, id);
		if(obj != data) {
			super.put(clazz, id, data);
		}		
	}	
}
