/*
 * Lends mutable bitmaps, keyed by size and config, through RefCountedBitmap wrappers, and reuses
 * retained bitmaps before allocating new ones. New allocations are checked against 80% of the
 * device's maximum memory, and the whole pool is drained when that check fails. When a wrapper
 * reaches zero references it calls returnBitmap, which keeps bitmaps with inSampleSize 1 in a
 * per-key BitmapPoolList and recycles the rest. Retained bytes are capped at half the maximum by
 * trimming the least recently used lists, and public methods synchronize on the pool.
 */
package br.com.galvidor.shelf.extra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapPool {
	
	private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap;
	/**
	 * Borrowed bitmaps, held weakly so that an entry disappears once its bitmap is collected.
	 */
	private final Set<Bitmap> _weakReferencedBitmapSet;
	/**
	 * Half of the maximum memory, in bytes.
	 */
	private int _maxMemoryUsage;
	/**
	 * Running total of retained bytes, recomputed from the lists at the end of trim and zeroed by
	 * drain.
	 */
	private int _curMemoryRetained;
	private final int _maxMemoryBeforeBitmapPoolDrain;
	
	@Inject DeviceUtils _deviceUtils;
	@Inject BitmapUtils _bitmapUtils;
	
	@Inject
	public BitmapPool() {
		_retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
		_maxMemoryUsage = 0;
		_curMemoryRetained = 0;
		
		_weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
		
		// Injects its own fields here because the next two lines need _deviceUtils, and the
		// adapter only fills fields after the constructor returns.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// With getMaxMemory() of 256 the maximum is 268,435,456 bytes, which gives a drain
		// threshold near 214.7 million and a pool cap of 134,217,728.
		_maxMemoryBeforeBitmapPoolDrain = (int)((_deviceUtils.getMaxMemory() * 1024 * 1024) * 0.8f);
		_maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
	}
	
	/**
	 * A retained bitmap of the same key is tried first. Returns null when
	 * enforceMaxMemoryBeforeDrain is set and memory stays short after draining, or when allocation
	 * fails.
	 */
	public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean enforceMaxMemoryBeforeDrain) {
		RefCountedBitmap borrowedBitmap = null;
		
		BitmapPoolKey key = new BitmapPoolKey(dimension, config);
		BitmapPoolList bitmapList = _retainedBitmapMap.get(key);
		Bitmap bitmap = (bitmapList != null) ? bitmapList.getBitmap() : null;
		if(bitmap != null) {
			_curMemoryRetained -= bitmap.getByteCount();
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
			borrowedBitmap = createRefCountedBitmap(bitmap, null, false);
		} else {
			//create bitmap
			if(canCreateBitmap(dimension, config)) {
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
				
				borrowedBitmap = createBitmap(dimension, config);
			} else {
				// Drains every key, not just this one, to lower memory use before allocating.
				drain();
				
				if(enforceMaxMemoryBeforeDrain) {
					if(canCreateBitmap(dimension, config)) {
						DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, enforceMaxMemoryBeforeDrain, config);
						borrowedBitmap = createBitmap(dimension, config);
					}
				} else {
					// Allocates regardless of the memory check when the caller does not enforce
					// it.
					borrowedBitmap = createBitmap(dimension, config);
				}
			}
		}
		return borrowedBitmap;
	}

	/**
	 * Checks retained bitmaps only, so getBitmap may still succeed by allocating.
	 */
	public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config) {
		boolean hasBitmap = false;
		BitmapPoolKey key = new BitmapPoolKey(dimension, config);
		BitmapPoolList bitmapList = _retainedBitmapMap.get(key);
		if(bitmapList != null && !bitmapList.isEmpty())
			hasBitmap = true;
		return hasBitmap;
	}

	/**
	 * This should be the only place where creating a bitmap is allowed
	 * based on the max amount allowed to be allocated by the entire bitmap pool.
	 */
	public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config) {
		boolean retval = false;
		int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
		// Example: a usage of 200,000,000 plus an estimate of 8,294,400 gives 208,294,400, which
		// is under a threshold near 214.7 million, so creation is allowed.
		if((currentMemoryUsage + _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config)) <= _maxMemoryBeforeBitmapPoolDrain) {
			retval = true;
		}
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", retval, currentMemoryUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());
		return retval;
	}
	
	public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
		return canCreateBitmap(new Dimension(width, height), config);
	}

	/**
	 * Wraps only subsampled bitmaps (inSampleSize other than 1) and returns null otherwise.
	 * options must be non-null whenever bitmap is.
	 */
	public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		RefCountedBitmap refCountedBitmap = null;
		if(bitmap != null && options.inSampleSize != 1)
			refCountedBitmap = createRefCountedBitmap(bitmap, options, false);
		return refCountedBitmap;
	}
	
	/**
	 * Wraps only bitmaps with inSampleSize 1, the kind that returnBitmap retains.
	 */
	public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		RefCountedPdfBitmap refCountedPdfBitmap = null;
		if(bitmap != null && options.inSampleSize == 1)
			refCountedPdfBitmap = (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true);
		return refCountedPdfBitmap;
	}
		
	/**
	 * Throws for a null or immutable bitmap. Returns true only when the bitmap is retained;
	 * bitmaps with null options, an inSampleSize other than 1, or more bytes than the cap are
	 * recycled instead.
	 */
	public synchronized boolean returnBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		boolean retVal = false;
		
		if(bitmap != null && bitmap.isMutable() == true) {
			Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
			
			// A bitmap missing from the weak set is still processed and only logged.
			if(!removeWeakReferencedBitmap(bitmap)) {
				DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dimension.width, dimension.height, bitmap.getConfig());
			}
			
			if(options != null && options.inSampleSize == 1) {
				BitmapPoolKey key = new BitmapPoolKey(dimension, bitmap.getConfig());
				BitmapPoolList bitmapList = _retainedBitmapMap.get(key);
				if(bitmapList == null) {
					bitmapList = new BitmapPoolList();
					_retainedBitmapMap.put(key, bitmapList);
				}
				
				//Don't take any bitmaps larger than the max pool size
				int byteCount = bitmap.getByteCount();
				if(byteCount > _maxMemoryUsage) {
					DpsLog.d(DpsLogCategory.BITMAP_POOLING, "Discarding bitmap that is larger than the maximum pool size.");
					bitmap.recycle();
				} else {
					bitmapList.returnBitmap(bitmap);
					_curMemoryRetained += byteCount;
					
					// Keeps retained bytes within the cap after each successful return.
					trim();
					
					DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width, dimension.height, bitmap.getConfig());
					
					retVal = true;
				}
			} else
				bitmap.recycle();
		} else {
			throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
		}
		return retVal;
	}
	
	/**
	 * Recycles every retained bitmap, clears the map and zeroes the counter, then returns the
	 * bytes recycled. The collector is requested only when something was freed.
	 */
	public synchronized int drain() {
		int byteDrained = 0;
		for(Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet()) {
			BitmapPoolKey key = entry.getKey();
			BitmapPoolList bitmapList = entry.getValue();
			
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
			
			byteDrained += bitmapList.drain();
		}
		
		// If we drained anything, force a gc.
		if(byteDrained > 0) {
			System.gc();
		}
		
		_retainedBitmapMap.clear();
		_curMemoryRetained = 0;
		
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);
		return byteDrained;
	}
	
	public synchronized int getRetainedBitmapByteCount() {
		int byteRetained = 0;
		for( BitmapPoolList bitmapList : _retainedBitmapMap.values()) {
			byteRetained += bitmapList.getByteCount();
		}
		return byteRetained;
	}
	
	/**
	 * Empties the pool and logs the bytes still held by borrowed bitmaps. The collector is
	 * requested in either case, so that collected bitmaps can drop out of the weak set before the
	 * count.
	 */
	public synchronized void releaseResources() {
		// Drain and clear bitmap pool retained bitmaps
		int byteDrained = drain();
		
		// If we didn't drain anything on drain, force a GC before checking _weakReferencedBitmapSet.
		// This makes sure we actually get accurate bytes that are in use
		if(byteDrained == 0) {
			System.gc();
		}
		
		int weakReferencedBytes = 0;
		for(Bitmap bmp : _weakReferencedBitmapSet) {
			weakReferencedBytes += bmp.getByteCount();
		}
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", byteDrained, weakReferencedBytes);
	}
	
	/**
	 * Every wrapper made here is tracked in the weak set. Null options are replaced by options
	 * built from the bitmap with a sample size argument of 1.
	 */
	private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, boolean pdf) {
		RefCountedBitmap refCountedBitmap = null;
		if(pdf)
			refCountedBitmap = new RefCountedPdfBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
		else
			refCountedBitmap = new RefCountedBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
		
		_weakReferencedBitmapSet.add(bitmap);
		
		return refCountedBitmap;
	}
	
	private synchronized boolean removeWeakReferencedBitmap(Bitmap bmp) {
		return _weakReferencedBitmapSet.remove(bmp);
	}
	
	//May return null. Must check bitmap before using or else null pointer will occur.
	private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config) {
		RefCountedBitmap refCountedBitmap = null;
		
		// This path does not check the memory budget; callers consult canCreateBitmap when they
		// need that check.
		if(!dimension.isValid()) {
			DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
		} else {
			Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);
			if(bitmap != null) {
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimension.width, dimension.height, config);
				
				refCountedBitmap = createRefCountedBitmap(bitmap, null, false);
			}  else {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
			}
		}
		return refCountedBitmap;
	}

	/**
	 * Runs once retained bytes reach the cap and asks the least recently accessed non-empty list
	 * to free the excess. Example: a cap of 134,217,728 with 140,000,000 retained gives an excess
	 * of 5,782,272, so one 8,294,400-byte bitmap is recycled and the loop ends at 131,705,600.
	 */
	private synchronized void trim()
	{
		if(_curMemoryRetained >= _maxMemoryUsage)
		{
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);
			do {
				BitmapPoolList bitmapList = getBitmapListToBeTrimmed();
				if(bitmapList != null) {
					int bytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
					_curMemoryRetained -= bitmapList.trim(bytesToBeTrimmed);
				} else
					break;
			} while(_curMemoryRetained > _maxMemoryUsage);
			// Resets the counter to what the lists actually hold after trimming.
			_curMemoryRetained = getRetainedBitmapByteCount();
		}
	}

	/**
	 * Returns the non-empty list with the earliest last access time, or null when all lists are
	 * empty. Ties keep the list met first in the map's iteration order.
	 */
	private synchronized BitmapPoolList getBitmapListToBeTrimmed()
	{
		BitmapPoolList res = null;
		for(BitmapPoolList list : _retainedBitmapMap.values())
		{
			if(res == null && !list.isEmpty()) {
				res = list;
			} else if(!list.isEmpty() && list.getLastAccessTime().before(res.getLastAccessTime())) {
				res = list;
			}
		}
		return res;
	}

	/**
	 * Used only in the canCreateBitmap log line.
	 */
	private synchronized int getInUseBitmapByteCount()
	{
		int bytesInUse = 0;
		for(Bitmap bmp : _weakReferencedBitmapSet) {
			bytesInUse += bmp.getByteCount();
		}
		return bytesInUse;
	}
}
