/*
 * Draws an image overlay whose raster or PDF asset is fitted inside the overlay's bounds. When
 * asset scaling is requested, sizing and drawing go straight to AssetView. Otherwise the view
 * keeps its own screen, crop-box and overlay rectangles and gives the renderer the overlay's
 * scaling and justification. On each draw it takes the latest posted bitmap, recomputes the target
 * rectangles through updateRects, and paints. With a non-scalable viewport it also fills the area
 * around the overlay rect with the overlay background color, and fills the image area with the PDF
 * background color until a bitmap is available.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.ImageOverlay;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.articlemodel.ScalingBehavior;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.AbstractRenderer;
import br.com.galvidor.shelf.extra.content.AssetView;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.RefCountedPdfBitmap;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {
	
	/**
	 * These three rects, and the two Dimension fields below, stay null when _useAssetScaling is
	 * true; only the non-asset-scaling branches of onSizeChanged and onDraw use them.
	 */
	private final Rect _screenRect;
	private final Rect _cropBox;
	private final Rect _overlayRect;
	
	private final ImageOverlay _overlay;
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;
	private final DynamicContentContext _contentContext;
	private final boolean _useAssetScaling;
	
	/**
	 * Reused on every draw so that paintBackgroundColor allocates no rects or paint per frame.
	 */
	private final Background _background;
	
	private class Background {
		public final Rect above;
		public final Rect bottom;
		public final Rect left;
		public final Rect right;
		public final Paint paint;
		public Background() {
			above = new Rect();
			bottom = new Rect();
			left = new Rect();
			right = new Rect();
			paint = new Paint();
		}
	}
	
	/**
	 * Requires non-null contentContext and overlay; in the non-asset-scaling branch a raster asset
	 * also needs overlay.asset.size, or an IllegalArgumentException is thrown.
	 */
	public ImageOverlayView(CollectionContext context, DynamicContentContext contentContext, ImageOverlay overlay, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, float anchorScalingFactor, SignalFactory signalFactory, boolean useAssetScaling) {
		super(context, asset, renderer, contentType, anchorScalingFactor, 1.0f, signalFactory);
		if (contentContext == null)
			throw new IllegalArgumentException("Context is null");
		if (overlay == null)
			throw new IllegalArgumentException("Overlay is null");
		_background = new Background();
		_contentContext = contentContext;
		_overlay = overlay;
		_useAssetScaling = useAssetScaling;
		if (_useAssetScaling) {
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		} else {
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();
			_screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
			_overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());
			// For a raster asset the crop box and declared size come from the overlay's asset
			// size, not from _asset.size.
			if (_asset instanceof RasterAsset) {
				if (overlay.asset.size == null)
					throw new IllegalArgumentException("pdfAsset size is null");
				_cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
				_assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
			} else {
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
			}
			// Fits the asset inside the overlay while keeping its aspect: overlay 400x300 and
			// asset 800x400 give min(0.5, 0.75) = 0.5; with ScalingBehavior.NONE the inherited
			// adjuster is left untouched.
			if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
				_scalingFactorAdjuster = Math.min((float)_overlayDimensions.width/(float)_assetDimensions.width, 
												  (float)_overlayDimensions.height/(float)_assetDimensions.height);
			}
			
			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (_useAssetScaling) {
			super.onSizeChanged(w, h, oldw, oldh);
		} else {
			// The measured view size replaces the overlay bounds as the screen rect, and the
			// renderer's window follows it so its layout matches what is drawn.
			_screenRect.set(0, 0, w, h);
			_renderer.setWindowSize(new Dimension(w, h));
			DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
		}
	}
	
	@Override
	public void onDraw(Canvas c) {
		if (_useAssetScaling) {
			super.onDraw(c);
		} else {
			// The previous canvas bitmap is released before being replaced, and the posted slot is
			// cleared, so each posted bitmap is adopted once and none is held twice.
			if (_postedBitmap != null) {
				if (_canvasBitmap != null) {
					_canvasBitmap.release();
					_canvasBitmap = null;
				}
				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}
			
			if (_renderer.isViewportScalable()) {
				 // Keeps showing the old bitmap only while zoomed away from the anchor scale and
				 // only if that bitmap was rendered at the current scale with a non-empty draw
				 // rect; any other case clears to transparent.
				 if (_canvasBitmap != null && _canvasBitmap.getDrawRect() != null && !_canvasBitmap.getDrawRect().isEmpty()
								&& _scalingFactor != _anchorScalingFactor
								&& _canvasBitmap.getScalingFactor() == _scalingFactor) {
					//Continue drawing the old canvas until we get the new canvas
					updateRects(_canvasBitmap.getDrawRect());
					try {
						c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
					} catch (Exception e) {
						// A failing draw is logged and the frame is skipped instead of the
						// exception propagating out of onDraw.
						DpsLog.e(DpsLogCategory.PDF, e);
					}
				} else {
					c.drawColor(Color.TRANSPARENT);
				}
			} else {
				//The viewport isn't scalable
				Rect viewport = null;
				// Before any bitmap exists, the current viewport decides the offset; afterwards
				// the rect the bitmap was drawn for does.
				if (_canvasBitmap  == null) {
					viewport = _currentViewport;
				} else {
					viewport = _canvasBitmap.getDrawRect();
				}
				updateRects(viewport);
				paintBackgroundColor(c, _overlayRect, _overlay.backgroundColor);
				if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
					c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				} else {
					// Placeholder: clips to the image rect so drawColor paints only that area with
					// the PDF background color.
					c.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					c.drawColor(_overlay.pdfBackgroundColor); 
				}
			}
		}
	}
	
	/**
	 * Paints four bands around overlayRect; above and bottom span the full width, left and right
	 * only the rows between, so bands never overlap. Canvas 500x400 with overlayRect
	 * (50,20,450,380) gives above (0,0,500,20), bottom (0,380,500,400), left (0,20,50,380), right
	 * (450,20,500,380); empty bands are skipped.
	 */
	private void paintBackgroundColor(Canvas c, Rect overlayRect, int backgroundColor) {
		_background.above.set(0, 													0, 				c.getWidth(), 			overlayRect.top);
		_background.bottom.set(0, 													overlayRect.bottom, 			c.getWidth(), 	c.getHeight());
		_background.left.set(0, 													overlayRect.top, 				overlayRect.left, 		overlayRect.bottom);
		_background.right.set(overlayRect.right, 									overlayRect.top, 				c.getWidth(), 			overlayRect.bottom);
		
		_background.paint.setColor(backgroundColor);
		if (!_background.above.isEmpty())
			c.drawRect(_background.above, 		_background.paint);
		if (!_background.left.isEmpty())
			c.drawRect(_background.left, 		_background.paint);
		if (!_background.right.isEmpty())
			c.drawRect(_background.right, 		_background.paint);
		if (!_background.bottom.isEmpty())
			c.drawRect(_background.bottom, 		_background.paint);
	}
	
	/**
	 * Sets _overlayRect and _canvasBitmapRect from the screen rect, the crop box, the current
	 * scale and the source rect; a non-empty crop box from a PDF bitmap overrides the one set in
	 * the constructor.
	 */
	private void updateRects(Rect sourceRect) {
		//Use the _canvasBitmap cropbox if available and it is not an empty rect.
		Rect cropBoxFromPDF = null;
		if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
			cropBoxFromPDF = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
		}
		
		if (cropBoxFromPDF != null && !cropBoxFromPDF.isEmpty()) {
			_cropBox.set(cropBoxFromPDF);
		}
		
		_overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));
		
		//Shift the window location by the viewport
		int tx = _overlayRect.left;
		int ty = _overlayRect.top;
		
		//If the viewport has been set, we need to check if we should shift by the viewport's offset
		if (sourceRect != null && !sourceRect.isEmpty()) {
			
			//Only shift to the viewport offset where it is larger than the overlay's offset
			tx = Math.max(tx, sourceRect.left);
			// Each axis takes the larger origin: overlay left 10 with viewport left 40 gives tx =
			// 40.
			ty = Math.max(ty, sourceRect.top);
		}
		
		//See if we can use the viewport bitmap
		if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
			_canvasBitmapRect.set(tx, ty, _canvasBitmap.getBitmap().getWidth() + tx, 
										  _canvasBitmap.getBitmap().getHeight() + ty);
		} else {
			_canvasBitmapRect.set(tx,					ty, _overlayRect.width() + tx, _overlayRect.height() + ty);
		}
		//When overlay and asset dimensions match, snap edges within 3 pixels to the screen rect
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
			_overlayDimensions.equals(_assetDimensions) && 
			Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && 
			Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
			// Example: a left edge at 2 with the screen left at 0 becomes 0, so a near-exact fit
			// leaves no gap at the border.
			_canvasBitmapRect.left 		= (Math.abs(_canvasBitmapRect.left - _screenRect.left)) < 3 ? _screenRect.left : _canvasBitmapRect.left;
			_canvasBitmapRect.top 		= (Math.abs(_canvasBitmapRect.top - _screenRect.top)) < 3 ? _screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right 	= (Math.abs(_canvasBitmapRect.right - _screenRect.right)) < 3 ? _screenRect.right : _canvasBitmapRect.right;
			_canvasBitmapRect.bottom 	= (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom)) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
			
			// Copying back keeps the background bands painted by paintBackgroundColor flush with
			// the snapped image.
			_overlayRect.set(_canvasBitmapRect);
		}
	}
	
	@Override
	public ImageOverlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

}
