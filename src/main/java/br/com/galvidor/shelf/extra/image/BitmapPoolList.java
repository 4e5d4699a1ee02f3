/*
 * Holds the retained bitmaps of one key as a stack: returnBitmap pushes at index 0, and both
 * getBitmap and trim take from index 0. The most recently returned bitmap is therefore reused or
 * recycled first. Successful gets and every return update the last access time that BitmapPool
 * uses to pick which list to trim.
 */
package br.com.galvidor.shelf.extra.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList {

	private List<Bitmap> _bitmaps;
	private Time _lastAccessTime;
	
	public BitmapPoolList()
	{
		_lastAccessTime = new Time();
		_lastAccessTime.setToNow();
		_bitmaps = new ArrayList<Bitmap>();
	}

	public synchronized Bitmap getBitmap()
	{
		Bitmap bitmap = null;
		if(_bitmaps.size() > 0) {
			bitmap = _bitmaps.remove(0);
		}

		if(bitmap != null) {
			_lastAccessTime.setToNow();
		}

		return bitmap;
	}
	
	public synchronized boolean returnBitmap(Bitmap bitmap)
	{
		boolean retVal = false;
		if(bitmap != null) {
			if(!bitmap.isMutable())
				throw new IllegalArgumentException("Bitmap must be mutable!");
			// Clears the pixels to transparent so the next borrower starts from a blank bitmap.
			bitmap.eraseColor(0);
			_bitmaps.add(0, bitmap);
			_lastAccessTime.setToNow();
			retVal = true;
		}
		return retVal;
	}
	
	public Time getLastAccessTime()
	{
		return _lastAccessTime;
	}
	
	public synchronized int drain() {
		int bytesDrained = 0;
		Iterator<Bitmap> i = _bitmaps.iterator();
		while(i.hasNext()) {
			Bitmap bitmap = i.next();
			bytesDrained += bitmap.getByteCount();
			bitmap.recycle();
			i.remove();
		}
		_bitmaps.clear();
		return bytesDrained;
	}
	
	/**
	 * Recycles bitmaps until at least bytes have been freed or the list is empty, and returns the
	 * bytes freed, which can exceed the request. With bytes of 0 or less it still recycles one
	 * bitmap if any remain.
	 */
	public synchronized int trim(int bytes) {
		int bytesTrimmed = 0;
		Iterator<Bitmap> i = _bitmaps.iterator();
		while(i.hasNext()) {
			Bitmap bitmap = i.next();
			bytesTrimmed += bitmap.getByteCount();
			bitmap.recycle();
			i.remove();
			
			if(bytesTrimmed >= bytes)
				break;
		}
		return bytesTrimmed;
	}
	
	public synchronized int getByteCount() {
		int bytesAvailable = 0;
		Iterator<Bitmap> i = _bitmaps.iterator();
		while(i.hasNext()) {
			Bitmap bitmap = i.next();
			bytesAvailable += bitmap.getByteCount();
		}
		return bytesAvailable;
	}

	public synchronized boolean isEmpty() {
		return _bitmaps.isEmpty();
	}

}
