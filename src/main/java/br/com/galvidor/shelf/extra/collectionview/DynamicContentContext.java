/*
 * Holds the inputs for rendering one piece of dynamic content: its collection element, the content
 * itself, and its shared resources indexed by entity id. It also decides once, at construction,
 * whether web view caching is enabled.
 */
package br.com.galvidor.shelf.extra.collectionview;

import android.os.Build;

import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicContentContext {
   
   private final CollectionElement _collectionElement;
   private final DynamicContent _dynamicContent;
   private final Map<String, SharedResource> _sharedResources;
   private final boolean _enableWebViewCaching;
   
   public DynamicContentContext(CollectionElement collectionElement, DynamicContent dynamicContent, List<SharedResource> sharedResources) {
      _collectionElement = collectionElement;
      _dynamicContent = dynamicContent;
      Map<String, SharedResource> sharedResourceMap = new HashMap<String, SharedResource>();
      // A null list throws NullPointerException here; when two resources share an entity id, the
      // later one in the list replaces the earlier.
      for (SharedResource sharedResource : sharedResources) {
         sharedResourceMap.put(sharedResource.getEntityId(), sharedResource);
      }
      _sharedResources = sharedResourceMap;
      // Caching is on when there are no shared resources or the device runs Lollipop or newer; for
      // example, two shared resources on an older API level turn it off.
      _enableWebViewCaching = (_sharedResources == null || _sharedResources.isEmpty() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
   }
   
   public CollectionElement getCollectionElement() {
      return _collectionElement;
   }
   
   public DynamicContent getDynamicContent() {
      return _dynamicContent;
   }

   public Map<String, SharedResource> getSharedResources() {
      return _sharedResources;
   }

   public boolean isWebViewCachingEnabled() {
      return _enableWebViewCaching;
   }

}
