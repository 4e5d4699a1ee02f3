/*
 * Bundles the per-fragment state of one collection view: the activity, fragment, HUD controller,
 * the shown collection element and the drawer's element, plus the managers it builds for overlay
 * bindings, scroll position, downloads, navigation and metering. The constructor wires these in a
 * fixed order because the download and metering managers take the scroll position manager, and the
 * binding service, navigation controller and metering manager receive this context back. Other
 * code reaches each collaborator through the getters. getOverlay caches one view model per
 * overlay, and onDestroy undoes the download registration and shuts the scroll manager down.
 */
package br.com.galvidor.shelf.extra.collectionview;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.collectionview.controller.BackStackManager;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionScrollPositionManager;
import br.com.galvidor.shelf.extra.collectionview.controller.HudViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory;
import br.com.galvidor.shelf.extra.collectionview.model.AbstractContentViewModel;
import br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel;
import br.com.galvidor.shelf.extra.collectionview.paywall.MeteringDwellManager;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager;
import br.com.galvidor.shelf.extra.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

public class CollectionContext {
   
   /**
    * Cache of overlay view models, locked on itself in getOverlay; lookups rely on Overlay's
    * equals and hashCode.
    */
   private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<Overlay, AbstractContentViewModel<?>>();
   private final CollectionActivity _activity;
   private final HudViewController _hudViewController;
   private final CollectionElement _collectionElement;
   private final UnversionedReference<Publication> _publication;
   private final CollectionElement _drawerCollectionElement;
   private final CollectionFragment _fragment;
   private final OverlayBindingActionService _bindingService;
   private final CollectionScrollPositionManager _scrollPositionManager;
   private final CollectionDownloadManager _collectionDownloadManager;
   private final ApplicationDownloadManager _applicationDownloadManager;
   private final BackStackManager _backStackManager;
   private final NavigationController _navController;
   private final MeteringDwellManager _meteringDwellManager;
   
   private Dimension _targetDimension = null;
   
   

   public CollectionContext(CollectionActivity activity, HudViewController hudViewController, 
         CollectionElement collectionElement, UnversionedReference<Publication> publication, CollectionElement drawerCollectionElement, 
         CollectionFragment fragment, ApplicationDownloadManager applicationDownloadManager, ViewControllerFactory controllerFactory,
         boolean isExecutingOpenTo)
   {
      _activity = activity;
      _hudViewController = hudViewController;
      _collectionElement = collectionElement;
      _publication = publication;
      _drawerCollectionElement = drawerCollectionElement;
      _fragment = fragment;
      _bindingService = controllerFactory.createOverlayBindingActionService(fragment);
      // getCollection() reads _collectionElement, so that field must already be assigned before
      // this call.
      _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(getCollectionElement(), getCollection(), 
            CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT, isExecutingOpenTo);
      _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement, _scrollPositionManager);
      _applicationDownloadManager = applicationDownloadManager;
      // Registers this fragment's download manager with the application-wide one; onDestroy
      // removes it again, so each context must be destroyed for the registration to be undone.
      _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
      _backStackManager = new BackStackManager();
      _navController = new NavigationController(_backStackManager);
      // Both postConstruct calls receive this context before _meteringDwellManager is assigned, so
      // getMeteringDwellManager returns null during them.
      _bindingService.postConstruct(this);
      _navController.postConstruct(this);
      _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
   }

   public CollectionActivity getActivity() {
      return _activity;
   }

   public CollectionFragment getFragment() {
      return _fragment;
   }

   public OverlayBindingActionService getOverlayBindingActionService() {
      return _bindingService;
   }

   public CollectionDownloadManager getCollectionDownloadManager() {
      return _collectionDownloadManager;
   }

   public NavigationController getNavigationController() {
      return _navController;
   }

   public MeteringDwellManager getMeteringDwellManager() {
      return _meteringDwellManager;
   }
   
   public CollectionScrollPositionManager getScrollPositionManager() {
      return _scrollPositionManager;
   }

   public CollectionElement getCollectionElement() {
      return _collectionElement;
   }
   
   public Collection getCollection() {
      // Casts the element's content, so it throws ClassCastException if the element does not hold
      // a Collection.
      return (Collection)_collectionElement.getContentElement();
   }

   public UnversionedReference<Publication> getPublication() {
      return _publication;
   }

   public CollectionElement getDrawerCollectionElement() {
      return _drawerCollectionElement;
   }
   
   public Collection getDrawerCollection() {
      return (Collection)_drawerCollectionElement.getContentElement();
   }

   public HudViewController getHudViewController() {
      return _hudViewController;
   }

   public CollectionElement getCollectionElementInFocus() {
      CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
      int focusIndex = scrollPosition.getFocusIndex();
      // Returns null when the focus index is past the end of the viewable list, e.g. focus index 3
      // with three viewable elements yields null.
      return (focusIndex < scrollPosition.getViewableElements().size()) ? scrollPosition.getViewableElements().get(focusIndex) : null;
   }

   public void setTargetDimension(Dimension dim) {
      _targetDimension = dim;
   }

   /**
    * Returns the cached view model for the overlay, creating and caching one only for a
    * VideoOverlay; any other overlay type that is not already cached yields null and nothing is
    * stored. A new model is tied to the collection element of the passed collectionContext, which
    * need not be this context.
    */
   public AbstractContentViewModel<?> getOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, Overlay overlay) {
      AbstractContentViewModel<?> viewModel = null;
      
      // Holding the lock across lookup and insert means two threads asking for the same overlay
      // get one shared model.
      synchronized(_currentOverlays) {
         
         AbstractContentViewModel<?> viewModelTmp = _currentOverlays.get(overlay);

         if (viewModelTmp == null) {
           
            if (overlay instanceof VideoOverlay) {
                
               viewModel = new VideoOverlayViewModel((VideoOverlay)overlay, contentContext.getDynamicContent(),
                  collectionContext.getCollectionElement());

               _currentOverlays.put(overlay, viewModel);
            } 
         } else {
            viewModel = viewModelTmp;
            
         }
      }
      
      return viewModel;
   }

   public void onDestroy() {
      // Purges the fragment download manager first, then unregisters it from the application
      // manager it joined in the constructor.
      _collectionDownloadManager.purgeAndDestroy();
      _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
      _scrollPositionManager.onDestroy();
   }

   public boolean isTopLevelElement() {
      // Compares references, so this is true only when the drawer and shown elements are the same
      // object, not merely equal ones.
      return _drawerCollectionElement == _collectionElement;
   }

}
