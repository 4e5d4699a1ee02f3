/*
 * Shows a PDF asset's rendered bitmap and makes its hyperlinks tappable. On the first posted
 * bitmap, the asset's page-space link rectangles are clipped to the renderer's sub-page region and
 * shifted so that the region's top-left becomes the origin. They are then stored as new LinkInfo
 * copies. Each scaling change recomputes every copy's scaledRect as its rect times the current
 * scaling factor. Single taps are mapped into view coordinates and tested against scaledRect to
 * send external URLs and internal page jumps to the navigation controller. An optional preference
 * draws link outlines into each posted bitmap.
 */
package br.com.galvidor.shelf.extra.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;
import br.com.galvidor.shelf.extra.image.RefCountedPdfBitmap;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 *  A view component backed by a PDF asset.
 */
public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener
{
    /**
     * The same object passed to the superclass, kept with its PDF type so that its hyperLinks
     * array can be read.
     */
    private final PdfAsset _pdfAsset;

    @Inject PreferencesService _preferencesService;

    /**
     * Cleared by the first postBitmap, so link extraction runs once per view.
     */
    private boolean _firstPostBitmap = true;
    /**
     * Sub-page region in page coordinates; links are clipped to it and offset by its left and top.
     */
    private final RectF _subPageRegion;

    /**
     * Stays null until the first postBitmap finds link data on the asset. It then holds
     * view-relative copies whose rect stays unscaled while scaledRect follows the scaling factor.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    private final boolean _hyperlinkOutlinerEnabled;

    /**
     * @see AssetView#AssetView(CollectionContext, Asset, AbstractRenderer, LoadPriority.ContentType, float, float, SignalFactory)
     */
    public PdfAssetView (final CollectionContext context,
                         final PdfAsset asset,
                         final PdfAssetRenderer renderer,
                         final LoadPriority.ContentType contentType,
                         final float anchorScale,
                         final float scalingFactorAdjuster,
                         final SignalFactory signalFactory)
    {
        super(context, asset, renderer, contentType, anchorScale, scalingFactorAdjuster, signalFactory);

        _pdfAsset = asset;
        // Copied with new RectF, so later changes to the renderer's rectangle do not shift the
        // link mapping.
        _subPageRegion = new RectF(renderer.getSubPageRegion());

        // Read once at construction, with false passed as the fallback value.
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    /**
     * If _hyperlinkOutlinerEnabled is true, outlines PDF hyperlinks in blue.
     */
    @Override
    protected synchronized void postBitmap (final RefCountedBitmap bitmap)
    {
        // postBitmap is synchronized, so checking and clearing this flag happen under the view's
        // lock.
        if (_firstPostBitmap) {
            // first time we post Bitmap, we populate hyperLinks
            _firstPostBitmap = false;
            // Links are built before the outline step below, so even the first bitmap can be
            // outlined.
            fetchAndUpdateHyperLinks();
        }

        // This cast requires the renderer for this view to post RefCountedPdfBitmap instances; any
        // other RefCountedBitmap would throw ClassCastException here.
        RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap)bitmap;
        if (_hyperlinkOutlinerEnabled) {
            outlinePdfHyperlink(pdfBitmap);
        }

        super.postBitmap(pdfBitmap);
    }

    /**
     * Populate information for hyperLinks.
     */
    private void fetchAndUpdateHyperLinks ()
    {
        // With no link data the list stays null, and updateHyperLinks, outlinePdfHyperlink and tap
        // handling all treat null as having no links.
        if (_pdfAsset == null || (_pdfAsset.hyperLinks == null)) {
            return;
        }

        _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();

        LinkInfo hyperLinksInPage[] = _pdfAsset.hyperLinks;
        // Convert hyperLinks coordinates to be view specific and get rid of hyperLinks outside sub-page
        for (int i = 0; i < hyperLinksInPage.length; i++) {
            LinkInfo linkInfo = hyperLinksInPage[i];
            // Copied because RectF.intersect changes its rectangle in place, and the asset's own
            // link rect must keep its page coordinates.
            RectF linkRect = new RectF(linkInfo.rect);

            // Example: link (100,200)-(300,260) with region (0,150)-(400,250) intersects to
            // (100,200)-(300,250), and the offset of (0,-150) turns it into (100,50)-(300,100). A
            // link wholly outside the region makes intersect return false and is dropped.
            if (linkRect.intersect(_subPageRegion)) {
                linkRect.offset(-_subPageRegion.left, -_subPageRegion.top);
                // A fresh LinkInfo is stored, so the asset's shared link objects are never
                // rewritten.
                _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(linkInfo, linkRect));
            }
        }

        // Fills scaledRect right away, using whatever scaling factor is already set.
        updateHyperLinks();
    }

    @Override
    public void setScalingFactor (final float anchorScalingFactor,
            final float currentScalingFactor,
            final Rect viewport,
            final boolean onScaleEnd)
    {
        // Runs before the rescale, so updateHyperLinks reads _scalingFactor as the superclass call
        // leaves it.
        super.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);

        updateHyperLinks();
    }

    /**
     * Adjust the coordinates for hyperLinks to the current ScalingFactor.
     */
    private void updateHyperLinks ()
    {
        if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
            return;
        }

        for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
            LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);
            RectF originalSize = linkInfo.rect;

            // Example: rect (100,50)-(300,100) at scaling factor 2 gives scaledRect
            // (200,100)-(600,200). rect itself is never changed, so repeated rescaling does not
            // compound.
            RectF adjustedSize = new RectF(
                    originalSize.left * _scalingFactor,
                    originalSize.top * _scalingFactor,
                    originalSize.right * _scalingFactor,
                    originalSize.bottom * _scalingFactor);

            linkInfo.scaledRect = adjustedSize;
        }
    }

    /**
     * Draws a blue outline around each hyperlink in the sub-page region.
     */
    private void outlinePdfHyperlink (RefCountedPdfBitmap pdfBitmap)
    {
        // Only links that already have a scaledRect are drawn.
        if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty() || pdfBitmap == null) {
            return;
        }

        Bitmap bitmap = pdfBitmap.getBitmap();

        // A Canvas built on the bitmap draws straight into its pixels, which needs a mutable
        // bitmap, so the outline becomes part of the posted image.
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
            LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);

            if (linkInfo.scaledRect != null) {
                Paint paint = new Paint();
                paint.setColor(Color.BLUE);

                // A two-pixel stroke rather than a fill keeps the linked content visible under the
                // outline.
                paint.setStrokeWidth(2f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(linkInfo.scaledRect.left, linkInfo.scaledRect.top, linkInfo.scaledRect.right, linkInfo.scaledRect.bottom, paint);
            }
        }
    }

    @Override
    public OnGestureListener getOnGestureListener ()
    {
        // One listener instance serves as both the gesture listener and the double-tap listener.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener ()
    {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown (MotionEvent e)
        {
            // Accepts every touch-down.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed (MotionEvent e)
        {
            boolean hitHyperLink = false;
            if ((_hyperLinksInSubPageRegion != null) && !_hyperLinksInSubPageRegion.isEmpty()) {
                int[] location = new int[2];
                // Raw screen coordinates minus the view's screen position give a point in the same
                // view-relative space as scaledRect.
                PdfAssetView.this.getLocationOnScreen(location);

                PointF tapPoint = new PointF();
                tapPoint.x = e.getRawX() - location[0];
                tapPoint.y = e.getRawY() - location[1];

                for (int j = 0; j < _hyperLinksInSubPageRegion.size(); ++j) {
                    LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(j);
                    RectF node = linkInfo.scaledRect;

                    // Every matching link is handled, not only the first, when rectangles overlap.
                    if (node != null && node.contains(tapPoint.x, tapPoint.y)) {
                        if (linkInfo instanceof LinkInfoExternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ((LinkInfoExternal)linkInfo).url);
                            Uri uri = Uri.parse(((LinkInfoExternal)linkInfo).url) ;
                            _context.getNavigationController().handleUri(null, uri, true);
                            hitHyperLink = true;
                        } else if (linkInfo instanceof LinkInfoInternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ((LinkInfoInternal)linkInfo).pageNumber);
                            String linkString = "navto://relative/current#" + Integer.toString(((LinkInfoInternal)linkInfo).pageNumber);
                            _context.getNavigationController().handleNavToUri(Uri.parse(linkString));
                            hitHyperLink = true;
                        } else if (linkInfo instanceof LinkInfoRemote) {
                            // Remote links are only logged and not followed, so hitHyperLink stays
                            // false for them.
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.", ((LinkInfoRemote)linkInfo).fileSpec, ((LinkInfoRemote)linkInfo).pageNumber);
                        } else {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + linkInfo.toString());
                        }
                    }
                }
            }

            // Reports whether any external or internal link was followed by this tap.
            return hitHyperLink;
        }
    };

    /**
     * Copy common Hyperlink information to a newly created link info.
     * Discard the 'rect' from the original linkInfo.
     */
    private LinkInfo copyLinkInfoWithNewRect (LinkInfo linkInfo, RectF linkRect)
    {
        // Stays null, after an error log, for a LinkInfo subclass not matched below.
        LinkInfo newLinkInfo = null;

        if (linkInfo instanceof LinkInfoExternal) {
            LinkInfoExternal externalLink = (LinkInfoExternal)linkInfo;
            newLinkInfo = new LinkInfoExternal(linkRect.left, linkRect.top, linkRect.right, linkRect.bottom, externalLink.url);
        } else if (linkInfo instanceof LinkInfoInternal) {
            LinkInfoInternal internalLink = (LinkInfoInternal)linkInfo;
            newLinkInfo = new LinkInfoInternal(linkRect.left, linkRect.top, linkRect.right, linkRect.bottom, internalLink.pageNumber);
        } else if (linkInfo instanceof LinkInfoRemote) {
            LinkInfoRemote remoteLink = (LinkInfoRemote)linkInfo;
            // A remote link keeps its file spec, page number and new-window flag; only the
            // rectangle changes.
            newLinkInfo = new LinkInfoRemote(linkRect.left, linkRect.top, linkRect.right, linkRect.bottom, remoteLink.fileSpec, remoteLink.pageNumber, remoteLink.newWindow);
        } else {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        }

        return newLinkInfo;
    }
}
