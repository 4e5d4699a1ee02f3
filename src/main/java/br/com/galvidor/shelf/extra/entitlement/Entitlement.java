package br.com.galvidor.shelf.extra.entitlement;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * An Entitlement is an object that represents a subscription with an EntitlementService. It
 * contains data referring to the product in question and the specifics of the subscription
 * itself.
 *
 * Note that the only critical portions of the Entitlement are the productId and accessTicket
 * fields. Only when both are populated it is safe to assume an Entitlement is 'valid'.
 *
 */
@DatabaseTable
public class Entitlement implements Persistent
{
  /**
   * The static injection sets this before getDao() is first called. Until then getDao() fails with
   * a NullPointerException.
   */
  @Inject
  static PersistenceManager _persistenceManager;

  /**
   * The DAO is created lazily on first use and then reused for every entitlement.
   */
  static Dao<Entitlement, String> _dao = null;
  public static Dao<Entitlement, String> getDao()
    throws SQLException
  {
    if (_dao == null)
    {
      _dao = _persistenceManager.createDao(Entitlement.class);
    }

    return _dao;
  }

  /**
   * The product ID of this authentication. Generally refers to the ID of a magazine
   * in our organizations catalogue. By default, this value will be null.
   */
  @DatabaseField(columnName="productId", id=true)
  private String _productId = null;

  /**
   * A comma separated list of the entitlement sources. By default, this value is null.
   * To manipulate, use the {@link #setSources(List)} and {@link #getSources()} methods.
   */
  @DatabaseField(columnName = "sources")
  private String _sources = null;

  /**
   * The ID of the subscriber of this entitlement. By default, this value is null.
   */
  @DatabaseField(columnName="subscriberId")
  private String _subscriberId = null;

  /**
   * The subscriber type of this entitlement. By default, this value is null.
   *
   * Possible values are anonymous, magazine, custom, publication and general.
   */
  @DatabaseField(columnName="subscriberType")
  private String _subscriberType = null;

  /**
   * The duration of this entitlement in milliseconds.
   */
  @DatabaseField(columnName="duration")
  private long _duration = 0;

  /**
   * The timestamp of this entitlement in milliseconds. This value can be checked against a
   * certain time value (generally the current time) and the duration value to discover if an
   * authentication is valid or not.
   */
  @DatabaseField(columnName="timeStamp")
  private long _timeStamp = 0;

  /**
   * The actual ticket for this subscription. Anything here could be valid data with regards to an
   * entitlement service implementation, so this should always be kept safe. By default, this
   * value is null.
   */
  @DatabaseField(columnName="accessTicket")
  private String _accessTicket = null;

  /**
   * The signature of any critical fields within the entitlement. Often contains a hashed value of
   * productId, timeStamp and duration, signed with the entitlement private key of the supplier
   * (e.g. Replica). By default, this value is null.
   */
  @DatabaseField(columnName="signature")
  private String _signature = null;

  /**
   * A string indicating which key from the list of public keys is to be used for verifying the
   * signed critical elements of the response. By default, this value is null.
   */
  @DatabaseField(columnName="signingKeyId")
  private String _signingKeyId = null;

  /**
   * Lock objects for internal concurrency control.
   */
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _readLock = _lock.readLock();
  protected final Lock _writeLock = _lock.writeLock();
  private final Object _persistenceLock = new Object();
  /**
   * True means postConstruct has run or is not wanted. shouldPostConstruct returns its negation.
   */
  private boolean _hasPostConstructed = false;

  /**
   * Default constructor for OrmLite. DO NOT USE!
   */
  Entitlement()
  {
  }

  /**
   * Constructor that sets up the entitlement with the required fields.
   *
   * @param entitlementDescriptor the ticket included in the authentication.
   */
  public Entitlement(EntitlementDescriptor entitlementDescriptor)
  {
    // A null descriptor leaves every field null, so the object is never a real entitlement. It is
    // marked as already post-constructed, which keeps it out of the cache.
    if (entitlementDescriptor != null)
    {
      _productId = entitlementDescriptor.productId;
      _subscriberId = entitlementDescriptor.subscriberId;
      _subscriberType = entitlementDescriptor.subscriberType;
      _duration = entitlementDescriptor.duration;
      _timeStamp = entitlementDescriptor.timeStamp;
      _accessTicket = entitlementDescriptor.accessTicket;
      _signature = entitlementDescriptor.signature;
      _signingKeyId = entitlementDescriptor.signingKeyId;
      // Sources go through setSources so the list is stored in its comma-joined column form.
      setSources(entitlementDescriptor.sources);
    }
    else
    {
      _hasPostConstructed = true;
    }
  }

  /**
   * Indicates if this entitlement is valid. An entitlement is valid if the access ticket is valid.
   *
   * @return true if the access ticket from the entitlement has a value.
   */
  public boolean isEntitlement()
  {
    // Only the access ticket decides. An empty string still counts, and productId is not checked.
    return _accessTicket != null;
  }

  public void setSources(List<String> sources)
  {
    _writeLock.lock();
    try
    {
      // Null and empty lists are both stored as null. Elements are joined with commas, e.g.
      // ["print","web"] becomes "print,web". An element that itself contains a comma comes back
      // from getSources as two sources.
      if (sources != null && !sources.isEmpty())
      {
        Joiner joiner = Joiner.on(',');
        _sources = joiner.join(sources);
      }
      else
      {
        _sources = null;
      }
    }
    finally
    {
      _writeLock.unlock();
    }
  }

  /**
   * Retrieves the product ID of this authentication. Generally refers to the ID of a magazine
   * in the catalogue.
   *
   * @return the internal productID for this entitlement.
   *
   * @see #_productId
   */
  public String getProductId()
  {
    _readLock.lock();

    try
    {
      return _productId;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Retrieves the subscriber ID of this authentication.
   *
   * @return the internal subscriberId for this entitlement.
   *
   * @see #_subscriberId
   */
  public String getSubscriberId()
  {
    _readLock.lock();

    try
    {
      return _subscriberId;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Retrieves the subscriber type of this authentication. Possible values are anonymous, magazine,
   * custom, publication and general.
   *
   * @return the internal subscriberType for this entitlement.
   *
   * @see #_subscriberType
   */
  public String getSubscriberType()
  {
    _readLock.lock();

    try
    {
      return _subscriberType;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Retrieves the access ticket for the magazine that this class represents. Note that this value
   * may or may not be valid due to supplier implementations. If this value is null, the
   * authentication is invalid. Use {@link #isEntitlement()} to determine if the authentication is a
   * real entitlement.
   *
   * @return the internal access ticket for this entitlement.
   *
   * @see #_accessTicket
   */
  public String getAccessTicket()
  {
    _readLock.lock();

    try
    {
      return _accessTicket;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Retrieves the signature for this authentication.
   *
   * @return the internal signature for this entitlement.
   *
   * @see #_signature
   */
  public String getSignature()
  {
    _readLock.lock();

    try
    {
      return _signature;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Retrieves the signing key ID for this authentication.
   *
   * @return the signingKeyId for this entitlement.
   *
   * @see #_signingKeyId
   */
  public String getSigningKeyId()
  {
    _readLock.lock();

    try
    {
      return _signingKeyId;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  public List<String> getSources()
  {
    _readLock.lock();

    // This never returns null: a null column yields an empty list. Each call builds a new list, so
    // callers may modify it without affecting this entitlement.
    List<String> sources = new ArrayList<String>();
    try
    {
      if (_sources != null)
      {
        Splitter splitter = Splitter.on(',');
        // A stored empty string splits into one empty source, [""], not into an empty list.
        sources = Lists.newArrayList(splitter.split(_sources));
      }
    }
    finally
    {
      _readLock.unlock();
    }

    return sources;
  }

  /**
   * Retrieves a string representation of this entitlement.
   *
   * @return the subscription string for this entitlement.
   */
  @Override
  public String toString()
  {
    // This returns null when there is no access ticket.
    return _accessTicket;
  }

  /**
   * Generates a hash code based on the state of this magazine entitlement.
   *
   * @return a hash code for this entitlement.
   *
   * @see Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // The hash uses only the two fields compared in equals, so equal entitlements share a hash
    // code. Both methods must change together.
    return Objects.hashCode(_productId, _accessTicket);
  }

  /**
   * Verifies whether this magazine subscription is deep equals to another supplied object.
   *
   * @param o another object to check for equality.
   *
   * @return true if deep equals.
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object o)
  {
    boolean equals = false;

    if (o instanceof Entitlement)
    {
      Entitlement other = (Entitlement)o;

      equals = Objects.equal(_productId, other._productId) &&
               Objects.equal(_accessTicket, other._accessTicket);
    }

    return equals;
  }

  /**
   * Determines if this entitlement is currently expired.
   *
   * @return true if this entitlement is currently expired.
   */
  public boolean isExpired()
  {
    _readLock.lock();

    try
    {
      // Example: timeStamp 1000, duration 500. At time 1500 the difference equals the duration, so
      // it is not yet expired; at 1501 it is. With both at their default of 0, any current time
      // counts as expired.
      return (System.currentTimeMillis()-_timeStamp) > _duration;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  @Override
  public void postConstruct()
  {
    // Only real entitlements are added to the object cache
    if (isEntitlement())
    {
      // This is set before the cache put, so shouldPostConstruct returns false from here on even
      // if the put below fails.
      _hasPostConstructed = true;

      try
      {
        ModelObjectCache modelCache = (ModelObjectCache)getDao().getObjectCache();
        // The cache entry is keyed by productId, the table's id column.
        modelCache.silentPut(Entitlement.class, _productId, this);
      }
      catch (SQLException e)
      {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
      }
    }
  }

  @Override
  public boolean shouldPostConstruct()
  {
    return !_hasPostConstructed;
  }

  @Override
  public void persist()
  {
    // Objects without an access ticket are never written or deleted.
    if (isEntitlement())
    {
      // A read lock is enough because createOrUpdate only reads the fields. Many readers may hold
      // it at once, so _persistenceLock makes the DAO calls for this object run one at a time.
      _readLock.lock();

      try
      {
        synchronized (_persistenceLock)
        {
          try
          {
            getDao().createOrUpdate(this);
          }
          catch (SQLException e)
          {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
          }
        }
      }
      finally
      {
        _readLock.unlock();
      }
    }
  }

  public void unpersist()
  {
    if (isEntitlement())
    {
      // The write lock keeps getters and persist() out while the row is deleted. Both this method
      // and persist() take the read/write lock before _persistenceLock, and that order must be
      // kept to avoid deadlock.
      _writeLock.lock();

      try
      {
        synchronized (_persistenceLock)
        {
          try
          {
            getDao().delete(this);
          }
          catch (SQLException e)
          {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
          }
        }
      }
      finally
      {
        _writeLock.unlock();
      }
    }
  }
}
