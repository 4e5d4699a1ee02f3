package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Describes where and how content is to be loaded.
 */
public class LoadAt implements Serializable {
	/** The loading type */
	public enum Type {
		LOAD_VIA_TOP_LEVEL_CONTENT,
		LOAD_VIA_ELEMENT_ID,
		LOAD_VIA_FIND_ELEMENT,			// from find element
		LOAD_VIA_GET_ENTITY,			// from get entity
		LOAD_VIA_LOCAL_CACHE,			// from local cache
		LOAD_VIA_SIDELOADING,			// from user sideloading
		LOAD_VIA_PHONEGAP_SERVER,		// from a phonegap server
		LOAD_VIA_SEARCH,				// from search results
		LOAD_VIA_SEARCH_RESULT;			// when search opens a result
	}

	/** The target type */
	public enum TargetType {
		VIEW("view"),
		ARTICLE("article");

		/**
		 * This is the lowercase label, for example "view". It is separate from name(), which
		 * returns the constant name "VIEW".
		 */
		public final String name;

		private TargetType(String name) {
			this.name = name;
		}
	}

	/** A navigation target. */
	public static class Target implements Serializable {
		/** View or Article */
		public TargetType type;

		/** The name of the target */
		public String name;

		/** Constructor */
		public Target(TargetType type, String name) {
			this.type = type;
			this.name = name;
		}

		/** toString */
		@Override public String toString() {
			// hashCode is not overridden here, so the number tells instances apart, not contents.
			return "[ " + this.getClass().getSimpleName()+":"+hashCode() + " type="+type+", name="+name + " ]";
		}
	}

	/** A target pointing at an article. */
	public static class ArticleTarget extends Target {
		/** The html anchor name within the target article. */
		public String fragment;

		/** Constructor */
		public ArticleTarget(String name, String fragment) {
			super(LoadAt.TargetType.ARTICLE, name);
			this.fragment = fragment;
		}
	}

	/** A target pointing at a view. */
	public static class CollectionTarget extends Target {
		/** Where the collection opens to
		 * @see Collection.OpenTo */
		public Collection.OpenTo openTo;

		/** Constructor */
		public CollectionTarget(String name, Collection.OpenTo openTo) {
			super(LoadAt.TargetType.VIEW, name);
			this.openTo = openTo;
		}
	}

	/**
	 * A constructor leaves null every field it does not take. _collectionElementId is the only
	 * field that can change after construction.
	 */
	private final Type _type;
	private Integer _collectionElementId;
	private final Target _parentTarget, _childTarget;
	private final String _publicationId, _topLevelCollectionId;
	/**
	 * The lists are stored as passed, not copied. For the object to serialize, ArticleDescriptor
	 * and the field types of the Target subclasses must be Serializable too.
	 */
	private final ArrayList<String> _sideloadDirs;
	private final ArrayList<ArticleDescriptor> _articleDescriptors;
	private final String _searchString;
	private final String _phonegapServer;
	private final Integer _topLevelCollectionElementId;

	public LoadAt(Type type, Integer collectionElementId) {
		this._type = type;
		this._collectionElementId = collectionElementId;
		this._parentTarget = null;
		this._childTarget = null;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = null;
		this._searchString = null;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}

	public LoadAt(Type type, String searchString, Target target) {
		this._type = type;
		// When no element id is given, -1 is stored, not null.
		this._collectionElementId = -1;
		this._parentTarget = null;
		// The search target is stored as the child target, and the parent target stays null.
		this._childTarget = target;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = null;
		this._searchString = searchString;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}

	/**
	 * @param sideloadDirs paths of the sideload directories
	 */
	public LoadAt(Type type, ArrayList<String> sideloadDirs) {
		this._type = type;
		this._collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = null;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = sideloadDirs;
		this._searchString = null;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}

	/**
	 * @param phonegapServer string representation of the running phonegap server
	 * @param articleDescriptors array of articles
	 */
	public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
		this._type = type;
		this._collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = null;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = null;
		this._searchString = null;
		this._phonegapServer = phonegapServer;
		this._articleDescriptors = articleDescriptors;
	}

	public LoadAt(Type type, Integer collectionElementId, Target parentTarget, Target childTarget, CollectionContext collectionContext, ArrayList<String> sideloadDirs) {
		this._type = type;
		this._collectionElementId = collectionElementId;
		this._parentTarget = parentTarget;
		this._childTarget = childTarget;
		// A null context leaves the three derived ids null. A non-null context must supply a
		// current publication, a drawer element and a drawer collection.
		this._publicationId = collectionContext != null ? collectionContext.getPublication().getCurrent().getId() : null;
		this._topLevelCollectionElementId = collectionContext != null ? collectionContext.getDrawerCollectionElement().getId() : null;
		// There is no getter for this id. It appears only in toString.
		this._topLevelCollectionId = collectionContext != null ? collectionContext.getDrawerCollection().getId(): null;
		this._sideloadDirs = sideloadDirs;
		this._searchString = null;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}

	/**
	 * The type of load
	 *
	 * @return type
	 */
	public Type getType() {
		return _type;
	}

	/**
	 * The collectionElementId value for the loaded item
	 */
	public Integer getCollectionElementId() {
		return _collectionElementId;
	}

	/**
	 * Any parent target if it exists
	 */
	public Target getParentTarget() {
		return _parentTarget;
	}

	/**
	 * Any child target if it exists
	 */
	public Target getChildTarget() {
		return _childTarget;
	}

	/**
	 * The id of the loaded publication
	 */
	public String getPublicationId() {
		return _publicationId;
	}

	/**
	 * The collectionElementId of the enclosing collection
	 */
	public Integer getTopLevelCollectionElementId() {
		return _topLevelCollectionElementId;
	}

	/**
	 * If side loading, these are the paths to the sideload directories
	 */
	public ArrayList<String> getSideloadDirs() {
		return _sideloadDirs;
	}

	/**
	 * If coming from a phonegap server,
	 * returns the server address
	 */
	public String getPhonegapServer() {
		return _phonegapServer;
	}

	/**
	 * If pointed at some phonegap server,
	 * returns the articles provided by the server.
	 */
	public ArrayList<ArticleDescriptor> getArticleDescriptors() {
		return _articleDescriptors;
	}

	/**
	 * If loaded from search,
	 * returns the search string
	 */
	public String getSearchString() {
		return _searchString;
	}

	/**
	 * Sets the collectionElementId value for the loaded item
	 */
	public void setCollectionElementId(Integer collectionElementId) {
		_collectionElementId = collectionElementId;
	}

	/** toString */
	@Override public String toString() {
		// Sideload dirs, search string, server and descriptors are left out.
		return "[ " + this.getClass().getSimpleName()+":"+hashCode() + ", type="+ _type
				+", collectionElementId="+ _collectionElementId
				+", parentTarget="+ _parentTarget
				+", childTarget="+ _childTarget
				+", publicationId="+ _publicationId
				+", topLevelCollectionId="+ _topLevelCollectionId
				+", topLevelCollectionElementId="+ _topLevelCollectionElementId +" ]";
	}
}
