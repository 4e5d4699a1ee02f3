/*
 * Wraps a bitmap with a reference count that starts at 1, plus viewport, draw rectangle and
 * scaling data. When release drops the count to zero, the bitmap goes back to the pool with its
 * options, or is recycled when there is no pool. The wrapper's bitmap then becomes null.
 */
package br.com.galvidor.shelf.extra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedBitmap {
	private int _referenceCount;
	private Bitmap _bitmap;
	/**
	 * Passed to BitmapPool.returnBitmap, where its inSampleSize decides whether the bitmap is
	 * retained.
	 */
	private BitmapFactory.Options _options;
	private Rect _viewport;
	private Rect _drawRect;
	private float _scalingFactor;
	
	private final BitmapPool _pool;
	
	public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
	{
		_referenceCount = 1;
		_viewport = null;
		_drawRect = null;
		_scalingFactor = 1.0f;
		if(bitmap == null)
			throw new NullPointerException("Must pass in a non-null bitmap!");
		_bitmap = bitmap;
		_options = options;
		_pool = pool;
	}
	
	public synchronized Bitmap getBitmap()
	{
		return _bitmap;
	}
	
	public synchronized void release()
	{
		// A further release after reaching zero throws rather than returning the bitmap twice.
		if(_referenceCount == 0)
			throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
		
		_referenceCount--;
		if(_referenceCount == 0 && _bitmap != null) {
			if(_pool != null)
				_pool.returnBitmap(_bitmap, _options);
			else
				_bitmap.recycle();
			_bitmap = null;
		}
	}
	
	public void setOptions(BitmapFactory.Options options) {
		_options = options;
	}
	
	public void setViewport(Rect viewport) {
		_viewport = viewport;
	}
	
	public Rect getViewport() {
		return _viewport;
	}
	
	public void setDrawRect(Rect drawRect) {
		_drawRect = drawRect;
	}
	
	public Rect getDrawRect() {
		return _drawRect;
	}

	public void setScalingFactor(float scalingFactor) {
		_scalingFactor = scalingFactor;
	}
	
	public float getScalingFactor() {
		return _scalingFactor;
	}
	
	/**
	 * Moves the bitmap into a new PDF wrapper that has its own count of 1 and shares the options
	 * and pool. This wrapper's bitmap becomes null, so releasing it later returns nothing.
	 */
	public RefCountedPdfBitmap toPdf() {
		RefCountedPdfBitmap refPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
		refPdfBitmap.setScalingFactor(_scalingFactor);
		refPdfBitmap.setViewport(_viewport);
		refPdfBitmap.setDrawRect(_drawRect);
		_bitmap = null;
		
		return refPdfBitmap;
	}
	
}
