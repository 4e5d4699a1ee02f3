/*
 * Represents one drawer row. bindMenuItem sets the row's label and selected background from a
 * DrawerMenuItem and the Selector shared with the adapter, and routes clicks to the
 * CollectionActivity through onDrawerItemSelected.
 */
package br.com.galvidor.shelf.extra.collectionview.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder
{

	private DrawerMenuItem						  _menuItem;
	private Runnable							  _navTo;
	private boolean								  _isSelected = false;
	private Selector<CollectionElement>			  _selector;
	private CollectionActivity					  _activity;

	public DrawerItemHolder( final View itemView, final Selector<CollectionElement> selector, final CollectionActivity activity )
	{
		super( itemView );

		_selector = selector;
		_activity = activity;
		MainApplication.getApplication().getApplicationGraph().inject( this );
	}

	/**
	 * Called on every bind, including recycled holders. The listener and runnable are replaced
	 * each time, so a click always reports the item bound most recently.
	 */
	public void bindMenuItem( final DrawerMenuItem menuItem )
	{
		_menuItem = menuItem;
		_navTo = new Runnable() {
			@Override
			public void run()
			{
				_activity.onDrawerItemSelected( _menuItem );
			}
		};

		// set the onClick method
		itemView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( final View v )
			{
				// Posting defers onDrawerItemSelected until after the current click dispatch has
				// finished.
				itemView.post( _navTo );
			}
		} );

		// set the label and selection state for the item type;
		// any other type is not clickable
		switch ( menuItem.type )
		{
		case COLLECTION_ELEMENT:
			final CollectionElement element = (CollectionElement) menuItem.extra;
			// A null element leaves the text and background from the previous binding in place.
			if ( element != null )
			{
				((TextView) itemView).setText( getContentElementText( element.getContentElement() ) );

				// Is this element selected?
				if ( _selector.isSelected( element ) )
					select();
				else
					deselect();
			}
			break;

		case SIGN_IN:
			// A SIGN_IN row's extra must be an AuthenticationModel, and the label follows its
			// current signed-in state.
			final AuthenticationModel authModel = (AuthenticationModel) menuItem.extra;
			if ( authModel.isSignedIn() )
				((TextView) itemView).setText( itemView.getResources().getText( R.string.menu_sign_out ) );
			else
				((TextView) itemView).setText( itemView.getResources().getText( R.string.menu_sign_in ) );

			deselect();
			break;

		case SETTINGS:
			((TextView) itemView).setText( itemView.getResources().getText( R.string.menu_settings ) );
			deselect();
			break;
			
		case TEST_ACTIVITY:
            ((TextView) itemView).setText( "Test Activity" );
            deselect();
            break;
            
		// The row's text is not set here, so it keeps whatever the recycled view last showed.
		case MY_PROJECTS:
			deselect();
			break;

		default:
			// setOnClickListener above makes the view clickable, so divider and branding rows have
			// that turned back off here.
			itemView.setClickable( false );
			break;
		}
	}

	/**
	 * Returns the first non-empty title, then a type-specific fallback string. For example, an
	 * empty short title with the title "Intro" gives "Intro", and an Article with both titles
	 * empty gives the article fallback.
	 */
	private String getContentElementText( final ContentElement<?> content )
	{
		// Get the first non-empty title
		if ( content.getShortTitle() != null && !content.getShortTitle().isEmpty() )
			return content.getShortTitle();
		else if ( content.getTitle() != null && !content.getTitle().isEmpty() )
			return content.getTitle();
		else if ( content instanceof Article )
			return itemView.getResources().getText( R.string.menu_article_fallback ).toString();
		else if ( content instanceof Collection )
			return itemView.getResources().getText( R.string.menu_collection_fallback ).toString();
		else
			return "";
	}

	public void select()
	{
		// _isSelected starts false, so deselect on a fresh holder leaves the layout's own
		// background until the first select.
		if ( !_isSelected )
		{
			_isSelected = true;
			itemView.setBackgroundColor( itemView.getResources().getColor( R.color.menu_selected_item_background ) );
		}
	}

	public void deselect()
	{
		if ( _isSelected )
		{
			_isSelected = false;
			int color = itemView.getResources().getColor( R.color.menu_background );
			itemView.setBackgroundColor( color );
		}
	}
}
