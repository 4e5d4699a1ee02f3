package br.com.galvidor.shelf.extra.collectionview.drawer;

/**
 * Immutable row descriptor for the drawer; the type decides both the layout and how extra is read.
 */
public class DrawerMenuItem
{
	/**
	 * The type of item that is in question.
	 */
	public final ItemType type;

	/**
	 * The extra information associated with the item.
	 */
	public final Object extra;

	/**
	 * Constructor that assigns both the extra info and the type.
	 * 
	 * @param type
	 *            What type of drawer item this is.
	 * @param extra
	 *            Extra data relating to this drawer item.
	 */
	public DrawerMenuItem( final ItemType type, final Object extra )
	{
		// The extra must match the type: a CollectionElement for COLLECTION_ELEMENT and an
		// AuthenticationModel for SIGN_IN, because the holder casts it.
		this.type = type;
		this.extra = extra;
	}

	/**
	 * Constructor that only specifies the type of the item, and omits any extra data.
	 * 
	 * @param type
	 *            What type of drawer item this is.
	 */
	public DrawerMenuItem( final ItemType type )
	{
		this.type = type;
		extra = null;
	}

	/**
	 * The type of drawer item.
	 */
	public enum ItemType
	{
		/**
		 * An image identifying the publication brand.
		 */
	    BRANDING_IMAGE,
	    
		/**
		 * An actual drawer item. Could be a Collection or Article.
		 */
		COLLECTION_ELEMENT,

		/**
		 * A link to a sign-in or sign-out button depending on signed in status.
		 */
		SIGN_IN,

		/**
		 * A link to the settings screen.
		 */
		SETTINGS,

		/**
		 * A "my projects" entry.
		 */
		MY_PROJECTS,

		/**
		 * A drawer divider.
		 */
		DIVIDER,
		
		/**
		 * A link to the TestActivity.
		 */
		TEST_ACTIVITY
	}

}
