package br.com.galvidor.shelf.extra.pdf;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
	// Return parameter values:
	public int status = -1;
	public int pageNum = -1;
	public RefCountedPdfBitmap refPdfBitmap = null;
	public Rect cropBox = null;		// Bounding box after cropping margins

}
