/*
 * Builds the navigation drawer's rows and binds them to RecyclerView holders: an optional brand
 * logo and divider, the viewable articles and collections of the drawer collection's leading
 * chunk, a closing divider, an optional sign-in row and a settings row. The constructor subscribes
 * only to authentication changes. setCollectionContext attaches handlers to the top-level element,
 * its reference, the drawer collection, chunk merges and the leading chunk, and onDestroy detaches
 * them. Most handlers post _updateDrawer to the UI thread, which rebuilds the rows with updateList
 * and then updates the highlighted row through the Selector shared with every holder. Further
 * pages are fetched on the executor one request at a time, guarded by an atomic flag.
 */
package br.com.galvidor.shelf.extra.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ChunkElementsAddedData;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.IChunkList;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder>
{

	/**
	 * Cast to CollectionActivity in onCreateViewHolder and to Activity in refreshBrandImage, so it
	 * must be a CollectionActivity instance.
	 */
	private final Context											   _context;
	/**
	 * Rebuilt from scratch by updateList; the positions in this list are the positions
	 * RecyclerView binds and getSelectedIndex reports.
	 */
	private final List<DrawerMenuItem>								   _drawerItems;
	/**
	 * Null until setCollectionContext runs. While it is null, updateList produces only the closing
	 * divider and the sign-in and settings rows, and updateSelection and
	 * loadMoreElementsIfNecessary do nothing.
	 */
	private CollectionContext										   _collectionContext;
	private AuthenticationModel										   _authModel;
	private ThreadUtils											   _threadUtils;
	/**
	 * The same instance is passed to every holder, so bindMenuItem can decide whether its element
	 * is the selected one.
	 */
	private final Selector<CollectionElement>						   _selector;
	/**
	 * Read and written under the adapter's monitor because the auth handler reads it on whatever
	 * thread dispatches the signal.
	 */
	private CollectionElement										   _topLevelCollectionElement;
	/**
	 * The chunk that currently carries _elementsAddedHandler; _chunkMergedHandler moves the
	 * subscription when this chunk is merged away.
	 */
	private ISignalingPagedChunk									   _leadingChunk;
	private SettingsService											   _settingsService;
	private Executor												   _executor;
	private ImageView												   _brandImage;
	/**
	 * Cleared when Glide fails to load the logo, so updateList stops adding the branding row and
	 * its divider. A "logo" change on the publication sets it again.
	 */
	private boolean													   _showBrandImage = true;

	/**
	 * True while a load-more task is queued or running. The compareAndSet in
	 * loadMoreElementsIfNecessary lets only one such task exist at a time.
	 */
	private final AtomicBoolean										   _isLoadMoreRequested	= new AtomicBoolean( false );
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
																								   {
																									   @Override
																									   public void onDispatch(
																											   final List<PropertyChange<CollectionElement>> data )
																									   {
																										   // Only "scrollPosition" changes matter here.
																										   // updateSelection is called directly on the
																										   // dispatching thread, and it posts its own
																										   // notifyDataSetChanged to the UI thread.
																										   for ( PropertyChange<CollectionElement> change : data )
																										   {
																											   if ( change.getPropertyName().equals( "scrollPosition" ) )
																											   {
																												   // The content
																												   // element
																												   // in focus has
																												   // changed
																												   // since the
																												   // last signal,
																												   // update the
																												   // selected
																												   // item.
																												   updateSelection();
																											   }
																										   }
																									   }
																								   };

	/**
	 * The changed signal handler for unversioned references.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>()
																								   {
																									   @Override
																									   public void
																											   onDispatch( final List<PropertyChange<UnversionedReference<ContentElement>>> data )
																									   {
																										   // Each matching change in a batch posts its own
																										   // refresh, so two "currentVersion" changes in one
																										   // batch run _updateDrawer twice.
																										   for ( PropertyChange<UnversionedReference<ContentElement>> changedProperty : data )
																										   {
																											   if ( changedProperty.getPropertyName()
																													   .equals( "currentVersion" ) )
																											   {
																												   // The current version
																												   // property
																												   // changed. Update
																												   // the drawer
																												   // contents to match.
																												   _threadUtils.runOnUiThread( _updateDrawer );
																											   }
																										   }
																									   }
																								   };

	/**
	 * A runnable that refreshes the content of the drawer, and then updates the
	 * selected item to reflect the entity in focus.
	 */
	private final Runnable											   _updateDrawer	    = new Runnable()
																								   {
																									   @Override
																									   public void run()
																									   {
																										   // The rows are rebuilt before the selection is
																										   // updated, so the notifyDataSetChanged that
																										   // updateSelection posts rebinds holders against the
																										   // new rows.
																										   updateList();
																										   updateSelection();
																									   }
																								   };

	private final Signal.Handler<List<PropertyChange<Collection>>>	   _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>()
																								   {
																									   @Override
																									   public void
																											   onDispatch( final List<PropertyChange<Collection>> data )
																									   {
																										   for ( PropertyChange<Collection> change : data )
																										   {
																											   // A change to the "chunks" property means the
																											   // drawer's elements may differ, so the whole list is
																											   // rebuilt rather than patched.
																											   if ( change.getPropertyName().equals( "chunks" ) )
																											   {
																												   // Chunk list changed.
																												   // Update the drawer
																												   // contents.
																												   _threadUtils.runOnUiThread( _updateDrawer );
																											   }
																										   }
																									   }
																								   };

	/**
	 * The changed signal handler for the authentication model.
	 */
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
																								   {
																									   @Override
																									   public void
																											   onDispatch( final List<PropertyChange<AuthenticationModel>> data )
																									   {
																										   // Queue up a runnable
																										   // on the UI thread to refresh
																										   // the drawer list contents.
																										   for ( PropertyChange<AuthenticationModel> change : data )
																										   {
																											   // If there is any
																											   // authentication engine
																											   // involved, change the
																											   // sign in label (login or
																											   // logout)
																											   if ( "hasAuthentication".equals( change.getPropertyName() ) )
																											   {
																												   _threadUtils.runOnUiThread( _updateDrawer );
																											   }
																											   else if ( "isSignedIn".equals( change.getPropertyName() ) )
																											   {
																												   // A sign-in change can switch the sign-in row's
																												   // label, so the list is refreshed before any
																												   // visibility check.
																												   _threadUtils.runOnUiThread( _updateDrawer );

																												   // If the top-level
																												   // collection allows it,
																												   // check its visibility
																												   // again.
																												   CollectionElement collEl;
																												   // The reference is copied under the lock so the
																												   // blocking visibility check below runs without
																												   // holding the monitor that the synchronized
																												   // updateList also needs.
																												   synchronized ( DrawerAdapter.this )
																												   {
																													   collEl = _topLevelCollectionElement;
																												   }

																												   if ( collEl != null && collEl.getUnversionedReference()
																														   .shouldTryAutoVisibilityUpdate() )
																												   {
																													   // This waits for the check to finish on the thread
																													   // that dispatched the auth signal.
																													   updateCollectionVisibility();
																												   }
																											   }
																										   }
																									   }
																								   };

	/**
	 * The elements added handler.
	 */
	private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler	= new Signal.Handler<ChunkElementsAddedData>()
																					{
																						@Override
																						public void onDispatch(
																								final ChunkElementsAddedData data )
																						{
																							// Refresh the drawers
																							// information.
																							_threadUtils.runOnUiThread( _updateDrawer );
																						}
																					};

	/**
	 * Keeps the added-elements subscription attached to the live chunk after chunk lists are
	 * merged.
	 */
	private final Signal.Handler<PropertyChange<IChunkList>>			   _chunkMergedHandler	= new Signal.Handler<PropertyChange<IChunkList>>()
																					{
																						@Override
																						public void onDispatch(
																								final PropertyChange<IChunkList> data )
																						{
																							// Both values are cast to ISignalingPagedChunk, so
																							// any other IChunkList implementation here would
																							// throw ClassCastException.
																							final ISignalingPagedChunk oldChunk  = (ISignalingPagedChunk) data
																									.getOldValue();
																							final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data
																									.getNewValue();

																							synchronized ( DrawerAdapter.this )
																							{
																								// If our leading chunk was merged,
																								// move the listener to the new chunk.
																								if ( _leadingChunk == oldChunk )
																								{
																									_leadingChunk.getElementsAddedSignal()
																											.remove( _elementsAddedHandler );
																									_leadingChunk = newChunk;
																									_leadingChunk.getElementsAddedSignal().add( _elementsAddedHandler );
																								}
																							}
																						}
																					};
	
	/**
	 * Subscribed in onCreateViewHolder each time a branding view is created, and removed in
	 * onDestroy.
	 */
	private Signal.Handler<List<PropertyChange<Publication>>>            _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>()
                                                                                {
	                                                                                @Override
	                                                                                public void onDispatch(
	                                                                                        final List<PropertyChange<Publication>> data )
	                                                                                {
	                                                                                    for(PropertyChange<Publication> change : data)
	                                                                                    {
	                                                                                        if(change.getPropertyName().equals( "logo" ))
	                                                                                        {
	                                                                                            // The failure flag is reset so the new logo gets
	                                                                                            // another load attempt.
	                                                                                            _showBrandImage = true;
	                                                                                            refreshBrandImage();
	                                                                                        }
	                                                                                    }
	                                                                                }
                                                                                };

	/**
	 * Only the auth handler is attached here. Running _updateDrawer immediately builds the rows
	 * that do not depend on content (divider, optional sign-in, settings), and updateSelection
	 * does nothing because there is no context yet.
	 */
	public DrawerAdapter( final Context context, final ThreadUtils threadUtils, final SignalFactory signalFactory, final AuthenticationModel authenticationModel, final SettingsService settingsService, final Executor executor )
	{
		_context = context;
		_topLevelCollectionElement = null;
		_threadUtils = threadUtils;
		_selector = new Selector<CollectionElement>( signalFactory );
		_drawerItems = new ArrayList<DrawerMenuItem>();
		_collectionContext = null;
		_authModel = authenticationModel;
		_authModel.getChangedSignal().add( _authChangeHandler );
		_settingsService = settingsService;
		_executor = executor;
		_updateDrawer.run();
	}

	/**
	 * Expects a context whose drawer collection element, drawer collection and leading chunk are
	 * all non-null. Unlike the handlers, it runs _updateDrawer directly on the calling thread.
	 */
	public void setCollectionContext( final CollectionContext collectionContext )
	{
		_collectionContext = collectionContext;
		synchronized ( this )
		{
			_topLevelCollectionElement = collectionContext.getDrawerCollectionElement();

			// Add listeners
			_topLevelCollectionElement.getChangedSignal().add( _collectionElementChangeHandler );
			_topLevelCollectionElement.getUnversionedReference().getChangedSignal().add( _referenceChangedHandler );
		}
		// This subscription and the next two follow the drawer collection, its chunk list merges
		// and its leading chunk, so new or merged content refreshes the rows.
		_collectionContext.getDrawerCollection().getChangedSignal().add( _collectionChangeHandler );
		_collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add( _chunkMergedHandler );
		_leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
		_leadingChunk.getElementsAddedSignal().add( _elementsAddedHandler );

		_updateDrawer.run();

		// Load further pages of the drawer collection if needed.
		loadMoreElementsIfNecessary();
	}
	
	public void onDestroy()
	{
		// Removed unconditionally because the constructor always adds it.
		_authModel.getChangedSignal().remove( _authChangeHandler );

		// Only the auth handler is attached unless setCollectionContext ran, so there is nothing
		// else to remove in that case.
		if ( _collectionContext != null )
		{
			// Remove listeners
			synchronized ( this )
			{
				if ( _topLevelCollectionElement != null )
				{
					_topLevelCollectionElement.getChangedSignal().remove( _collectionElementChangeHandler );
					_topLevelCollectionElement.getUnversionedReference().getChangedSignal().remove( _referenceChangedHandler );
				}
			}

			_collectionContext.getDrawerCollection().getChangedSignal().remove( _collectionChangeHandler );
			_collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove( _chunkMergedHandler );
			_leadingChunk.getElementsAddedSignal().remove( _elementsAddedHandler );
			_collectionContext.getPublication().getCurrent().getChangedSignal().remove( _publicationChangeHandler );
		}
	}

	/**
	 * Synchronized on the adapter, the same monitor the handlers use. For example, with a logo,
	 * authentication enabled and two viewable elements (an article hidden from the browse page and
	 * a collection), the rows are BRANDING_IMAGE, DIVIDER, the collection's COLLECTION_ELEMENT,
	 * DIVIDER, SIGN_IN and SETTINGS: six rows in total.
	 */
	private synchronized void updateList()
	{
		_drawerItems.clear();

		if ( _collectionContext != null )
		{
			final Collection collection = _collectionContext.getDrawerCollection();
			// A shell collection returns after the clear, so the list stays empty with no trailing
			// rows and no notifyDataSetChanged until a later signal rebuilds it.
			if ( collection.isShell() )
			{
				// We don't have any collection yet,
				// just return for now and whenever things start coming in
				// the _drawerItems will be updated.
				return;
			}
			final ISignalingPagedChunk elements = collection.getLeadingChunk();
			final Publication publication = _collectionContext.getPublication().getCurrent();
			// The logo row needs the flag to be set and a non-null, non-empty href; each logo row
			// is followed by its own divider.
			if(_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty())
			{
			    // show the logo!
			    _drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref() ) );
			    _drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.DIVIDER ) );
			}
			if ( elements != null )
			{
				// The loop walks a copy of the viewable elements rather than the chunk's own list.
				final ArrayList<CollectionElement> viewableElements = new ArrayList<CollectionElement>( elements.getViewableElements() );
				for ( final CollectionElement el : viewableElements )
				{
					final ContentElement<?> contentElement = el.getContentElement();
					// Articles are skipped when they are flagged as hidden from the browse page,
					// and content that is neither an Article nor a Collection never gets a row.
					if ( contentElement instanceof Article )
					{
						if(!((Article)contentElement).hideFromBrowsePage())
						    _drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.COLLECTION_ELEMENT, el ) );
					}
					else if ( contentElement instanceof Collection )
					{
						_drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.COLLECTION_ELEMENT, el ) );
					}
				}
			}
		}

		// Add the divider at the bottom
		_drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.DIVIDER ) );

		// add other menu items not tied to specific content
		if ( _authModel.hasAuthentication() )
			_drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.SIGN_IN, _authModel ) );
		// Settings is the last row in every branch except the shell early return.
		_drawerItems.add( new DrawerMenuItem( DrawerMenuItem.ItemType.SETTINGS ) );
		notifyDataSetChanged();
	}

	/**
	 * Asks the top-level collection reference to check its visibility and waits for the result.
	 */
	private void updateCollectionVisibility()
	{
		// Any exception from the lookup, the check or the wait, including interruption, is logged
		// under the network category and not rethrown.
		try
		{
			CollectionElement collEl;
			synchronized ( DrawerAdapter.this )
			{
                collEl = _topLevelCollectionElement;
			}
			
			EntityUpdateCheckOperation op = collEl.getUnversionedReference().checkForVisibility();
			op.waitForCompletion();
		}
		catch ( Exception e )
		{
			DpsLog.e( DpsLogCategory.NETWORK, e, "Failed to check for visibility" );
		}
	}

	@Override
	public DrawerItemHolder onCreateViewHolder( final ViewGroup parent, final int viewType )
	{
		final DrawerItemHolder viewHolder;
		// The view types match getItemViewType: 0 is a text row, 1 is a divider and 2 is the brand
		// image.
		if ( viewType == 0 )
		{
			// parent view
			final TextView drawerItem = (TextView) LayoutInflater.from( parent.getContext() ).inflate( R.layout.drawer_menu_item, parent, false );

			// cell view
			viewHolder = new DrawerItemHolder( drawerItem, _selector, (CollectionActivity) _context );
		}
		else if ( viewType == 1 )
		{
			final View divider = LayoutInflater.from( parent.getContext() ).inflate( R.layout.drawer_divider, parent, false );
			viewHolder = new DrawerItemHolder( divider, _selector, (CollectionActivity) _context );
		}
		else if ( viewType == 2 )
		{
			// Holds the most recently created branding view, which is the target refreshBrandImage
			// loads into.
			_brandImage = (ImageView) LayoutInflater.from( parent.getContext() ).inflate( R.layout.drawer_image, parent, false );
			refreshBrandImage();
			// This runs each time a type-2 view is created, so several branding views mean several
			// add calls with the same handler.
			_collectionContext.getPublication().getCurrent().getChangedSignal().add( _publicationChangeHandler );
			viewHolder = new DrawerItemHolder( _brandImage, _selector, (CollectionActivity) _context );
		}
		else
		{
			viewHolder = null;
		}
		return viewHolder;
	}
	
	/**
	 * Builds the logo's delivery URL on the calling thread, then posts the Glide load to the UI
	 * thread and skips it if the activity is already destroyed.
	 */
	private void refreshBrandImage()
	{
		final Publication publication = _collectionContext.getPublication().getCurrent();
        final String url = _settingsService.createDeliveryUrlOnUiThread( publication.getLogoHref() );
        _threadUtils.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                final Activity activity = (Activity)_context;
                if(!activity.isDestroyed())
                {
                    Glide.with( activity )
                         .load( url )
                         .crossFade()
                         .diskCacheStrategy( DiskCacheStrategy.SOURCE )
                         .listener( new RequestListener<String, GlideDrawable>() {

                             @Override
                             public boolean onException( final Exception e,
                                                         final String model,
                                                         final Target<GlideDrawable> target,
                                                         final boolean isFirstResource )
                             {
                                 // A load failure hides the logo by clearing the flag and
                                 // rebuilding the list without the branding row and its divider.
                                 _showBrandImage = false;
                                 updateList();
                                 notifyDataSetChanged();
                                 // Returning false in both callbacks leaves Glide's default
                                 // handling in place, so the image is still set on the target when
                                 // it is ready.
                                 return false;
                             }

                             @Override
                             public boolean onResourceReady( final GlideDrawable resource,
                                                             final String model,
                                                             final Target<GlideDrawable> target,
                                                             final boolean isFromMemoryCache,
                                                             final boolean isFirstResource )
                             {
                                 return false;
                             }
                         } )
                         .into( _brandImage );
                }
            }
        } );
	}

	@Override
	public void onBindViewHolder( final DrawerItemHolder holder, final int pos )
	{
		// Delegates all label and selection logic to the holder.
		holder.bindMenuItem( _drawerItems.get( pos ) );
	}

	@Override
	public int getItemCount()
	{
		return _drawerItems.size();
	}

	/**
	 * Causes the selection to be updated to match the current entity in focus.
	 */
	private void updateSelection()
	{
		// Does nothing until a context exists and the drawer collection is no longer a shell. The
		// selector is updated on the calling thread, and the redraw is posted to the UI thread.
		if ( _collectionContext != null && !_collectionContext.getDrawerCollection().isShell() )
		{
			// Get and set the new selected collection
			final CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();
			_selector.setSelection( focusedElement );

			// Notify data set changed on UI thread
			_threadUtils.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			} );
		}
	}

	/**
	 * Returns the index of the selected item.
	 * 
	 * @return the index of the selected element.
	 */
	public int getSelectedIndex()
	{
		// The index counts every row, including the branding and divider rows. With a logo shown
		// and the first viewable element selected, the result is 2. The result is -1 when nothing
		// is selected or no row holds the selection.
		final CollectionElement selection = _selector.getSelection();
		if ( selection != null )
		{
			int index = 0;
			for ( DrawerMenuItem item : _drawerItems )
			{
				// Only COLLECTION_ELEMENT rows are compared because the extra of other rows is
				// null or an AuthenticationModel.
				if ( item.type.equals( DrawerMenuItem.ItemType.COLLECTION_ELEMENT ) && item.extra.equals( selection ) )
				{
					// this is the item.
					return index;
				}
				++index;
			}
			return -1;
		}
		else
		{
			return -1;
		}
	}

	@Override
	public int getItemViewType( int position )
	{
		final DrawerMenuItem item = _drawerItems.get( position );
		int viewType;
		// COLLECTION_ELEMENT, SIGN_IN, SETTINGS and the other text types all fall to type 0, which
		// inflates the TextView layout.
		switch ( item.type )
		{
		case DIVIDER:
			viewType = 1;
			break;
		
		case BRANDING_IMAGE:
		    viewType = 2;
		    break;

		default:
			viewType = 0;
			break;
		}
		return viewType;
	}

	/**
	 * Tell the drawer to "update" itself by loading any pending elements now.
	 */
	public void updateIfNeeded()
	{
		// The public entry point that lets callers trigger the same paging check that
		// setCollectionContext runs.
		loadMoreElementsIfNecessary();
	}

	/**
	 * Checks if there are more elements available in the drawer menu and loads them if necessary.
	 */
	private void loadMoreElementsIfNecessary()
	{
		if ( _collectionContext != null )
		{
			final Collection drawerCollection = _collectionContext.getDrawerCollection();
			final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
			// The flag is claimed only after the chunk is known to be incomplete, so a failed
			// check never leaves it set.
			if ( elements != null && !elements.isComplete() && _isLoadMoreRequested.compareAndSet( false, true ) )
			{
				_executor.execute( new Runnable() {

					@Override
					public void run()
					{
						// Uses the collection and chunk captured when the task was scheduled, not
						// whichever chunk is leading when the task runs.
						final CollectionLoadMoreElementsOperation op = drawerCollection.loadMoreElements( elements, ISignalingPagedChunk.LoadMoreOption.NEXT );
						if ( op != null )
						{
							try
							{
								op.waitForCompletion();
							}
							catch ( OperationException e )
							{
								DpsLog.w( DpsLogCategory.BROWSE_VIEW, e, "DRAWER Load more operation exception." );
							}
							catch ( InterruptedException e )
							{
								DpsLog.w( DpsLogCategory.BROWSE_VIEW, e, "DRAWER Load more operation interrupted." );
							}
							finally
							{
								// The flag is released before the recursive call so that call can
								// claim it again for the next page.
								_isLoadMoreRequested.set( false );

								// Only a COMPLETED operation chains another page; each step
								// schedules a fresh task on the executor. For example, with three
								// pages left, three tasks run in turn until isComplete() is true.
								// A failed or interrupted load stops the chain until
								// updateIfNeeded or setCollectionContext is called again.
								if ( op.getState() == OperationState.COMPLETED )
								{
									// There is a chance that not all pages were loaded. Try to load till there is nothing more to load.
									loadMoreElementsIfNecessary();
								}
							}
						}
						else
						{
							// When no operation is returned, the flag is released without a retry.
							_isLoadMoreRequested.set( false );
						}
					}
				} );
			}
		}
	}
}
