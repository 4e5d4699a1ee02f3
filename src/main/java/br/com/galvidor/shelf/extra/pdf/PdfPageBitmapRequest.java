/*
 * Mutable inputs for one page-render request, filled in field by field by the caller. Unset values
 * default to page -1 (no valid page), null rectangles and sizes, zoom 1.0 and top-left
 * justification.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.HorizontalJustification;
import br.com.galvidor.shelf.extra.articlemodel.ScalingBehavior;
import br.com.galvidor.shelf.extra.articlemodel.VerticalJustification;

public class PdfPageBitmapRequest {
	// Input parameter values:
	public String filePath = null;
	public int pageNum = -1;
	public double zoomLevel = 1.0;
	public double anchorZoomLevel = 1.0;
	public Rect srcRect = null;
	public Dimension declaredSize = null;
	/**
	 * Callers may leave this null, unlike the other sizes and rectangles.
	 */
	public Dimension windowSize = null;	// Optional
	public Rect viewportRect = null;
	public Rect drawRect = null;
	public boolean isOverlay = false;
	public ScalingBehavior scalingBehavior = null;
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
	public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
