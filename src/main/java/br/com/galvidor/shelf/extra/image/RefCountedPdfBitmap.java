/*
 * Extends the reference-counted wrapper with a PDF crop box, a source rectangle and a rendered
 * duration, all unset at construction.
 */
package br.com.galvidor.shelf.extra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap {

	private Rect _cropBox;
	private Rect _sourceRect;
	private long _renderedDur;
	
	/**
	 * BitmapPool creates these only for bitmaps with inSampleSize 1, and toPdf converts an
	 * existing wrapper.
	 */
	public RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool) {
		super(bitmap, options, pool);
		_cropBox = null;
		_sourceRect = null;
		_renderedDur = 0;
	}
	
	public synchronized void setCropBox(Rect rect) {
		_cropBox = rect;
	}
	
	public synchronized Rect getCropBox() {
		return _cropBox;
	}
	
	public synchronized void setSourceRect(Rect rect) {
		_sourceRect = rect;
	}
	
}
