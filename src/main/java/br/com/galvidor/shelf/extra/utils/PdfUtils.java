package br.com.galvidor.shelf.extra.utils;

import android.graphics.Point;
import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.HorizontalJustification;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.ScalingBehavior;
import br.com.galvidor.shelf.extra.articlemodel.VerticalJustification;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.BitmapFactory;

import javax.inject.Inject;

public class PdfUtils {

	/** If true, MuPDF is used to generate bitmaps. */
	public static boolean enableMuPDF = true;

	///////////////////////////////////////////////////////////////
	// Static Methods   ///////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public static Dimension calScaledSize(Dimension origSize, double scaleFactor) {

		int scaledWidth, scaledHeight;
		// Each side is rounded on its own. For example, 101 by 50 at 0.5 gives 51 by 25, since
		// Math.round rounds halves up.
		scaledWidth = (int) (Math.round(origSize.width * scaleFactor));
		scaledHeight = (int) (Math.round(origSize.height * scaleFactor));

		return new Dimension(scaledWidth, scaledHeight);
	}// calScaledSize


	/** calculateOverlayRect
	 * Calculates destination Rect for overlaying bitmap over webview, based on size
	 * of both views, ScalingBehavior, base scaling factor and other layout parameters.
	 * (Doesn't use webViewPortRect)
	 * @param windowSize Dimension of webview window
	 * @param cropBoxSize Dimension of overlay
	 * @param scalingBehavior ScalingBehavior from anchor overlay
	 * @param baseScalingFactor scaling factor used for base bitmap
	 * @param vertJustification VerticalJustification from anchor overlay
	 * @param horzJustification HorizontalJustification from anchor overlay
	 */
	public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize,
										   ScalingBehavior scalingBehavior,
										   double baseScalingFactor,
										   VerticalJustification vertJustification,
										   HorizontalJustification horzJustification) {

		Rect result = null;
		if (windowSize != null && !windowSize.isNull()) {
			if (cropBoxSize != null && !cropBoxSize.isNull()) {

				// Both ratios say how much the crop box must grow to fill the window. For example,
				// a 1000 by 500 window over a 500 by 500 box gives 2.0 and 1.0.
				double scaleWidth = (double) windowSize.width / cropBoxSize.width;
				double scaleHeight = (double) windowSize.height / cropBoxSize.height;
				if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
					// Uniform scaling - Use same scale factor for both X and Y
					scaleWidth = Math.min(scaleWidth, scaleHeight);
					scaleHeight = scaleWidth;
				} else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
					// Non-uniform scaling - Do nothing
				} else {
					// Use simple scaling factor given
					scaleWidth = baseScalingFactor;
					scaleHeight = baseScalingFactor;
				}

				int offsetX = 0;
				int offsetY = 0;
				// The scaled size is capped at the window size, so the offsets computed below are
				// never negative.
				int newWidth = (int) Math.min(Math.round(cropBoxSize.width * scaleWidth), windowSize.width);
				int newHeight = (int) Math.min(Math.round(cropBoxSize.height * scaleHeight), windowSize.height);

				// Apply vertical justification to Y offset
				if (vertJustification == VerticalJustification.TOP) {
					offsetY = 0;    // top
				} else if (vertJustification == VerticalJustification.BOTTOM) {
					offsetY = windowSize.height - newHeight;    // bottom
				} else {
					offsetY = (windowSize.height - newHeight) / 2;    // middle
				}

				// Apply horizontal justification to X offset
				if (horzJustification == HorizontalJustification.LEFT) {
					offsetX = 0;    // left
				} else if (horzJustification == HorizontalJustification.RIGHT) {
					offsetX = windowSize.width - newWidth;    // right
				} else {
					// Integer division leaves any odd pixel on the right. For example, a 100 wide
					// window with a 51 wide overlay gives offset 24.
					offsetX = (windowSize.width - newWidth) / 2;
				}

				result = new Rect(offsetX, offsetY, offsetX + newWidth, offsetY + newHeight);

			} else {
				DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
			}
		} else {
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
		}
		// Returns null when either size is missing or null. Callers that dereference the result
		// must handle that.
		return result;
	}//calculateOverlayRect


	/** calculateOverlaySrcRectClippedToViewport
	 * Calculates subset of source bitmap which overlaps the viewport, given new scale factor.
	 * Similar to calculateOverlayRect but uses coordinate system of the source bitmap,
	 * where x=0 and y=0 correspond to upperLeft corner of the bitmap, instead of overlaying
	 * viewport coords. Uses VerticalJustification and HorizontalJustification from anchor
	 * overlay, to calculate how starting point of bitmap is offset from viewport.
	 * @param windowSize - current size of viewport
	 * @param cropBoxSize - CropBox size of PDF page (without using scale factor)
	 * @param viewportRect - current viewport rect (used to clip to region shown onscreen)
	 * @param scalingBehavior - ScalingBehavior from anchor overlay (e.g. isomorphic, etc)
	 * @param newScaleFactor - scale factor of new bitmap (used to scale cropBoxSize)
	 * @param vertJustification - VerticalJustification from anchor overlay (e.g. top, center, bottom)
	 * @param horzJustification - HorizontalJustification from anchor overlay (e.g. left, right)
	 */
	public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize,
																Dimension cropBoxSize, Rect viewportRect,
																ScalingBehavior scalingBehavior,
																double newScaleFactor,
																VerticalJustification vertJustification,
																HorizontalJustification horzJustification) {

		int scaledSrcWidth = (int) (Math.round(cropBoxSize.width * newScaleFactor));
		int scaledSrcHeight = (int) (Math.round(cropBoxSize.height * newScaleFactor));

		Rect srcBitmapRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);
		// The offset uses the new scale factor as the base factor, which only matters for scaling
		// behaviours other than isomorphic and anisomorphic.
		Point scaledSrcOffset = PdfUtils.calculateOverlayOffset(windowSize, cropBoxSize,
				scalingBehavior, newScaleFactor, vertJustification, horzJustification);
		srcBitmapRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);

		if ((viewportRect != null) && !viewportRect.isEmpty()) {
			// Clip srcRect to area overlapping viewportRect,
			// since bitmap may extend outside viewport when zoomed
			boolean didClip = srcBitmapRect.intersect(viewportRect);
			if (!didClip) {
				// If Rect doesn't overlap viewport, set to (0,0)
				// Resulting src region of bitmap is essentially useless in this case,
				// since it won't be seen on screen and just contains whitespace
				srcBitmapRect.setEmpty();
			}
		}
		int left, top;
		if (srcBitmapRect.left >= scaledSrcOffset.x) {
			// Since we will only overlay portion of bitmap which overlaps the viewport,
			// we don't want a left offset that's greater than the offset of the whole bitmap
			// from the viewport.
			left = srcBitmapRect.left - scaledSrcOffset.x;
		} else {
			// If part of PDF is offscreen, such that the bitmap content extends LEFT of the overlay,
			// the src rect will start with a non-zero left coord, that already represents the
			// offset into the bitmap.
			left = srcBitmapRect.left;
		}
		if (srcBitmapRect.top >= scaledSrcOffset.y) {
			top = srcBitmapRect.top - scaledSrcOffset.y;
		} else {
			// If part of PDF is offscreen, such that the bitmap content extends ABOVE the overlay,
			// the src rect will start with a non-zero top coord, that already represents the
			// offset into the bitmap.
			top = srcBitmapRect.top;
		}
		// Moves the rect back into bitmap coordinates while keeping its clipped width and height.
		srcBitmapRect.set(left, top,
				left + srcBitmapRect.width(), top + srcBitmapRect.height());
		return srcBitmapRect;
	}// calculateOverlaySrcRectClippedToViewport


	/** calculateMaxAnchorScalingFactor
	 * Calculate scaling factor required to stay under the maximum Bitmap size allowed,
	 * for given articleItem.propertyMap.anchor overlay.
	 * Compares to pdf baseSize: (Other sizes that are checked include cropBoxSize and
	 * saveSize but these should always be less than the baseSize).
	 * doesn't take into account minScalingFactor/baseScalingFactor
	 * (therefore bitmap may be smaller than this size)
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
		final int MAX_BITMAP_SIZE = BitmapFactory.MAX_BITMAP_SIZE;
		// A null asset or a null size yields 1, meaning no downscale limit.
		if ((pdfAsset == null) || (pdfAsset.size.isNull())) {
			return 1;
		}
		// Use either the width or height, whichever is bigger
		int maxDimensionValue = Math.max(pdfAsset.size.width, pdfAsset.size.height);
		// Note this will not return the exact max BitmapFactory.MAX_BITMAP_SIZE value,
		// but just a value that is lower
		float max = ((float) MAX_BITMAP_SIZE) / maxDimensionValue;
		return max;
	}// calculateMaxAnchorScalingFactor


	///////////////////////////////////////////////////////////////
	// Private/Protected Methods and Members   ////////////////////
	///////////////////////////////////////////////////////////////

	/** calculateOverlayOffset
	 * Calculates coordinates of upper left corner of destination Rect
	 * for overlaying bitmap over webview, based on size
	 * of both views, ScalingBehavior, base scaling factor and other layout parameters.
	 * (This is just a wrapper of calculateOverlayRect)
	 * @param windowSize Dimension of webview window
	 * @param cropBoxSize Dimension of overlay
	 * @param scalingBehavior ScalingBehavior from anchor overlay
	 * @param baseScalingFactor scaling factor used for base bitmap
	 * @param vertJustification VerticalJustification from anchor overlay
	 * @param horzJustification HorizontalJustification from anchor overlay
	 */
	private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize,
												ScalingBehavior scalingBehavior,
												double baseScalingFactor,
												VerticalJustification vertJustification,
												HorizontalJustification horzJustification) {

		Rect rect = calculateOverlayRect(windowSize, cropBoxSize,
				scalingBehavior, baseScalingFactor,
				vertJustification, horzJustification);
		// Throws when calculateOverlayRect returns null, which happens when either size is null or
		// reports null.
		return new Point(rect.left, rect.top);
	}// calculateOverlayOffset


	/** Strip off #PageIndex suffix,
	 * Used to match PDF source (without page index) to overlay source (which has index appended)
	 */
	public static String getSourceWithoutPageIndex(String source) {
		// Only a trailing run of digits after # is removed. For example, "a.pdf#12" becomes
		// "a.pdf", while "a#1b" is left unchanged.
		return source.replaceAll("#[0-9]+$", "");
	}//  getSourceWithoutPageIndex


	/**
	 * Static injection, filled in by PdfUtils$$StaticInjection. The field stays null until that
	 * runs.
	 */
	@Inject
	static PreferencesService _preferencesService;
}
