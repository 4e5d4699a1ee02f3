/*
 * An ORMLite-persisted entity holding grid settings (layout type, cells per row, margins, gutter,
 * cell aspect ratio, background colour and image flag) and a list of joins to card templates. It
 * is built either empty, for Dagger and ORMLite loading, or from a LayoutDescriptor. postConstruct
 * must run after injection: it creates the invalidate signal, registers the object in the DAO's
 * object cache and, for a new layout, builds and persists its template joins on the executor.
 * updateWith merges non-null descriptor values under the write lock and signals the changes once.
 * Getters read under the read lock, and getCardTemplates loads joins from the database lazily.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.model.vo.CardTemplateDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LayoutDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation;
import br.com.galvidor.shelf.extra.operation.refresh.LayoutRefreshOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {
    /**
     * Static, set by Layout$$StaticInjection; it must be set before the first getDao call.
     */
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and shared by every Layout.
     */
    static Dao<Layout, String> _dao = null;
    /**
     * Shared by all Layouts and returned from getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    /**
     * Assigned in postConstruct, so it is null until then and invalidate would throw before that
     * point.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;
    @Inject SignalFactory _signalFactory;
    
    /**
     * Joins to card templates, filled by postConstruct, by updateWith when links carry templates,
     * or by the lazy load in getCardTemplates.
     */
    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
    /**
     * Set only by the descriptor constructor and read only in postConstruct.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * Stays false for layouts built by the no-argument constructor, so getCardTemplates queries
     * the database for them; descriptor-built layouts set it true and keep their in-memory joins.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);
    
    @DatabaseField(columnName =  "layoutType" )    private String _layoutType;
    @DatabaseField(columnName =  "cellsPerRow" )    private int _cellsPerRow;
    @DatabaseField(columnName =  "lateralMargin" ) private String _lateralMargin;
    @DatabaseField(columnName =  "topMargin" )     private String _topMargin;
    @DatabaseField(columnName =  "gutter" )        private String _gutter;
    @DatabaseField(columnName =  "cellAspectRatio" ) private float _cellAspectRatio;
    @DatabaseField(columnName =  "backgroundColor" ) private int _backgroundColor;
    
    @DatabaseField(columnName =  "useBackgroundImage" ) private boolean _useBackgroundImage;
    
    /**
     * Later calls reuse the cached DAO; the first call creates it through the injected
     * PersistenceManager.
     */
    public static Dao<Layout, String> getDao() throws SQLException {
        if (_dao == null) {
         _dao = _persistenceManager.createDao(Layout.class, "Layout");
         
        }
        return _dao;

    }
    
    /**
     * Leaves both load flags false and the templates empty, so the joins come from the database
     * the first time they are read.
     */
    public Layout(){
    	// For use with Dagger and ORMLite
    }

    public Layout(LayoutDescriptor desc) {
    	super(desc);
    	
    	_layoutType= desc.layoutType;
    	_cellsPerRow= PrimitiveUtils.safeAssign(desc.cellsPerLine);
    	_lateralMargin= desc.lateralMargin;
    	_topMargin= desc.topMargin;
    	_gutter= desc.gutter;
    	_cellAspectRatio= PrimitiveUtils.safeAssign(desc.cellAspectRatio);
    	// A null colour becomes 0, and update skips null, so a missing colour never overwrites one
    	// that is already set.
    	_backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
    	_useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);
    	
    	// Inline cardTemplates take precedence; otherwise the list comes from the "cardTemplates"
    	// link's otherData, read with an unchecked cast. If neither is present the list stays null
    	// and postConstruct builds no joins.
    	if (desc.cardTemplates != null) {
    		_cardTemplateDescriptors = desc.cardTemplates;
    	} else if(desc.links.get("cardTemplates") != null) {
    		_cardTemplateDescriptors = (List<CardTemplateDescriptor>)
    				desc.links.get("cardTemplates").otherData.get("cardTemplates");
    	}
    	
    	// The in-memory state comes from the descriptor, so a later getCardTemplates must not
    	// replace it with a database query.
    	_hasLoadedTemplates.set(true);
    	_hasLoadedPublication.set(true);
    }
    
    @Override
	public void postConstruct(){
    	super.postConstruct();
    	
    	_invalidateSignal= _signalFactory.createSignal();
    	
    	// Puts this object into the DAO's object cache under its id. The cast requires that cache
    	// to be a ModelObjectCache. An SQLException is only logged, and construction goes on.
    	try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(Layout.class,
																	getId(),
																	this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
		}
    	
    	// If this is a newly constructed Layout, make sure we keep track of its LayoutCardTemplates
    	if(!_persisted.get() && _cardTemplateDescriptors != null) {
    		for(CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
    			CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
    			LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
    			_templates.add(join);
    		}
    		
    		// The background task iterates a copy, so later clears or additions to _templates
    		// during updateWith do not affect it.
    		final List<LayoutCardTemplate> joins = new ArrayList<LayoutCardTemplate>(_templates);
    		_executor.execute(new Runnable() {
				@Override
				public void run() {
					for(LayoutCardTemplate join : joins) {
						try {
							// Each join is saved before its card template. A failure is logged per
							// join and the loop moves on to the next one.
							join.persist();
							join.getCardTemplate().persist();
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
						}
					}
					
				}
			});
    	}
	}

	@Override
	protected Dao<Layout, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
	
	@Override
	public String getType() {
		return "Layout";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json)
			throws EntityDeliveryServiceParserException {
		return _entityParser.parseLayout(json);
	}

	@Override
	public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		if (!(desc instanceof LayoutDescriptor)) {
			throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
		}

		LayoutDescriptor layoutDescriptor = (LayoutDescriptor)desc;
		
		// The write lock covers both the superclass update and the field merge. super is called
		// with suppression on, so only one combined change list is dispatched, from here.
		_writeLock.lock();
		final List<PropertyChange<Layout>> changeList;
		try {
			changeList = super.updateWith(key, caller, desc, true);
		} catch (RuntimeException e) {
			_writeLock.unlock();
			throw e;
		}
		
		try {
			// Each block treats a null descriptor value as "unchanged". Primitives are autoboxed
			// for equals: with cellsPerLine = 4 and _cellsPerRow = 3, Integer 4 does not equal
			// Integer 3, so a change from 3 to 4 is recorded and the field is set to 4.
			if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
				changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, caller));
				_layoutType= layoutDescriptor.layoutType;
			}
			if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
				changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, caller));
				_cellsPerRow= layoutDescriptor.cellsPerLine;
			}
			if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
				changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, caller));
				_lateralMargin= layoutDescriptor.lateralMargin;
			}
			if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
				changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, caller));
				_topMargin= layoutDescriptor.topMargin;
			}
			if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
				changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
				_gutter= layoutDescriptor.gutter;
			}
			if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
				changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, caller));
				_cellAspectRatio= layoutDescriptor.cellAspectRatio;
			}
			if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
				changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, caller));
				_backgroundColor= layoutDescriptor.backgroundColor;
			}
			if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
				changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, caller));
				_useBackgroundImage= layoutDescriptor.useBackgroundImage;
			}

			// Joins are replaced synchronously, each template and join persisted in turn. Entries
			// whose persist fails are logged and left out of _templates. Template changes add
			// nothing to changeList, so on their own they neither mark the layout unpersisted nor
			// fire the signal.
			if(desc.links.get("cardTemplates") != null) {
				List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)
	    				desc.links.get("cardTemplates").otherData.get("cardTemplates");
				
				_templates.clear();
				for(CardTemplateDescriptor ctd : cardTemplateDescriptors) {
					try {
						CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
						LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
						template.persist();
						join.persist();
						_templates.add(join);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
					}
				}
			}
			
			if (!changeList.isEmpty()) {
				// Clearing the flag marks the layout dirty so that its changed fields are written
				// on the next persist.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			// The dispatch happens after the unlock, so listeners do not run while the write lock
			// is held.
			if (!changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}
		return changeList;

	}

    @Override
    public EntityRefreshOperation refresh() {
    	EntityRefreshOperation operation;
    	// Under _refreshLock a running LayoutRefreshOperation is reused, so concurrent callers
    	// share one refresh instead of each starting its own.
    	synchronized (_refreshLock) {
	    	Operation op = getCurrentStateChangingOperation();
	    	if (op instanceof LayoutRefreshOperation) {
	    		operation = (LayoutRefreshOperation)op;
	    	} else {
	    		op = _operationFactory.createLayoutRefreshOperation(this);
	    		try {
					// A DoubleStartException is only logged, and the operation is still returned.
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
	    		
	    		operation = (EntityRefreshOperation)op;
	    	}
    	}
		
		return operation;
    }
    
    /**
     * Each getter reads under the read lock, so it never sees a value that updateWith is halfway
     * through writing.
     */
    public int getBackgroundColor() {
        _readLock.lock();
        try {
            return _backgroundColor;
        } finally {
            _readLock.unlock();
        }
    }
    
    public boolean useBackgroundImage() {
        _readLock.lock();
        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }
    
    public int getCellsPerRow() {
        _readLock.lock();
        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getLateralMargin() {
        _readLock.lock();
        try {
            return _lateralMargin;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getTopMargin() {
        _readLock.lock();
        try {
            return _topMargin;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getGutter() {
        _readLock.lock();
        try {
            return _gutter;
        } finally {
            _readLock.unlock();
        }
    }
    
    public float getCellAspectRatio() {
        _readLock.lock();
        try {
            return _cellAspectRatio;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Loads joins from the database at most once; getAndSet makes only the first caller query, and
     * a failed query is logged and not retried. The returned list is a snapshot of the internal list.
     */
    public List<LayoutCardTemplate> getCardTemplates() {
    	// Locking on the flag object makes concurrent callers wait until the first load has
    	// finished before they copy the list.
    	synchronized (_hasLoadedTemplates) {
	    	if(!_hasLoadedTemplates.getAndSet(true)) {
	            synchronized (CardTemplate.DATABASE_LOCK) {
	                try {
	                	_templates.clear();
	                	// The query selects joins whose layoutId column matches this layout.
	                	// Existing entries are cleared first, so a query that fails after the
	                	// clear leaves the list empty.
	                	_templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
	                } catch (SQLException e) {
	                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
	                }
	            }
	        }
    	}
        
    	_readLock.lock();
        try {
            return new ArrayList<LayoutCardTemplate>(_templates);
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * May trigger the lazy database load, and compares templates with equals.
     */
    public boolean hasTemplate(CardTemplate template) {
    	for(LayoutCardTemplate lct : getCardTemplates()) {
    		if(lct.getCardTemplate().equals(template)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public Signal<Void> getInvalidateSignal() {
    	return _invalidateSignal;
    }
    
    public void invalidate() {
    	// The signal carries no payload, so listeners receive null.
    	_invalidateSignal.dispatch(null);
    }
}
