/*
 * Base for controllers that show article content inside a collection view. It keeps the view's
 * readiness as an atomic flag and fires a signal to registered handlers only when that flag
 * actually changes. It also records the viewable element index and whether the fragment is added.
 * Subclasses supply the view, scaling, lifecycle, window-size, visibility, distance and
 * memory-estimate behaviour through the abstract methods.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.view.View;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractArticleContentViewController {
   protected final CollectionContext _collectionContext;
   
   /**
    * Mirrors the handlers added to the signal, so each one is added once and only handlers added
    * here are removed from it.
    */
   private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
   
   private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
   private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
   
   /**
    * Stays -1 until setMaxDimensions is first called.
    */
   private int _viewableElementIndex = -1;
   protected boolean _visibleToUser = false;
   protected boolean _isFragmentAdded = true;
   
   public AbstractArticleContentViewController(CollectionContext collectionContext, SignalFactory signalFactory) {
      _collectionContext = collectionContext;
      _readyToDisplaySignal = signalFactory.createSignal(); 
   }
   
   
   
   abstract View getView();

   /**
    * This class keeps only the index; the dimensions argument is not stored here.
    */
   public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
   {
      _viewableElementIndex = viewableElementIndex;
   }
   
   public void setFragmentAdded(boolean isFragmentAdded)
   {
      _isFragmentAdded = isFragmentAdded;
   }
   
   public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler)
   {
      if (_readyToDisplayHandlers.add(handler))
         _readyToDisplaySignal.add(handler);
   }
   
   public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler)
   {
      if (_readyToDisplayHandlers.remove(handler))
         _readyToDisplaySignal.remove(handler);
   }
   
   public boolean isReadyToDisplay()
   {
      return _isReadyToDisplay.get();
   }
   
   protected void setReadyToDisplay(boolean isReadyToDisplay)
   {
      // compareAndSet with the negated value makes the call act only on a change: from false,
      // setReadyToDisplay(true) flips the flag and dispatches true, while a second
      // setReadyToDisplay(true) fails the swap and dispatches nothing.
      if (_isReadyToDisplay.compareAndSet(!isReadyToDisplay, isReadyToDisplay))
         _readyToDisplaySignal.dispatch(isReadyToDisplay);
   }

   public abstract void setContentScaleToDefault();
   
   /**
    * These abstract members are package-private, so only subclasses in this package can implement
    * them and only code in this package can call them.
    */
   abstract void onLifecycleUpdateStarting();

   abstract void setImmediateVisibility(boolean isVisible);

   abstract void updateWindowSize(WindowSize windowSize);

   abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState);

   abstract void unloadController();

   abstract void setDistanceFromFocusArticle(int distance, boolean isScrollingToIndex);

   abstract boolean addMemoryEstimate(WindowLocation lastLifecycleLocation);
}
