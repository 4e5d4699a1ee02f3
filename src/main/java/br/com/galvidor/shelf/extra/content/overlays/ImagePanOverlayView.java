/*
 * Shows an overlay's asset inside a 2D scroll view sized to the overlay bounds, so the user can
 * pan and, when the asset is larger than the bounds, zoom. The overlay starts disabled, with
 * invisible content, scrolling and scaling off, and the scroll reset to a computed initial
 * position. A single tap enables it, and a double tap or loss of focus disables and resets it.
 * Proximity lifecycle events are forwarded to the content's own delegate. Layer type and memory
 * estimate are answered by the content view.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.ImagePanOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.AssetView;
import br.com.galvidor.shelf.extra.content.CrossfadeView;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView{

	/**
	 * Filled by the inject call in the constructor; both are used later in that constructor, so
	 * that call must come before them.
	 */
	@Inject ViewFactory 	_viewFactory;
	@Inject RendererFactory _rendererFactory;
	
	private final DynamicContentContext _contentContext;
	private final ImagePanOverlay  		_overlay;
	private final IContent 				_contentView;
	private final ContentLifecycleDelegate 	_lifecycleDelegate;
	private final ScrollView2D 			_scrollView;
	private final boolean _scalingEnabled;
	private final int _initialScrollX;
	private final int _initialScrollY;
	
	public ImagePanOverlayView(CollectionContext context, DynamicContentContext contentContext, ImagePanOverlay imagePanOverlay, float anchorScalingFactor, SignalFactory signalFactory)
	{
		if (context == null || contentContext == null || imagePanOverlay == null)
			throw new IllegalArgumentException("context and overlay must not be null");
		
		// This enables us to do injection in a class that doesn't inherit from Activity or Fragment
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_contentContext = contentContext;
		_overlay 		= imagePanOverlay;
		
		// Without a declared initial viewport, the whole asset is the starting view.
		Rect initialViewport;
		if (_overlay.initialViewport == null)
			initialViewport = new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height);
		else
			initialViewport = _overlay.initialViewport;
		
		// A raster asset gets one AssetView; a PDF gets a crossfade between a full render and a
		// viewport render, with 200 passed as its duration; any other asset type is rejected.
		if (_overlay.asset instanceof RasterAsset) {
			_contentView = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(_overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScalingFactor, 1.0f, signalFactory);
		} else if (_overlay.asset instanceof PdfAsset) {
			AssetView foreground = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(_overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScalingFactor, 1.0f, signalFactory);
			AssetView viewport = new AssetView(context, _overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset)_overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScalingFactor, 1.0f, signalFactory);
			_contentView = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.OVERLAY, null, foreground, viewport, signalFactory, 200);
		} else
			throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
		
		// Each proximity event runs the base handling first and is then forwarded to the content's
		// delegate so it loads or unloads in step; focus changes are not forwarded.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
			
			@Override
			public void onInView() {
				super.onInView();
				_contentView.getLifecycleDelegate().onInView();
			}
			
			@Override
			public void onNear(int durationAtPriorityLevel,
					WindowLocation lastLocation) {
				super.onNear(durationAtPriorityLevel, lastLocation);
				_contentView.getLifecycleDelegate().onNear(durationAtPriorityLevel, lastLocation); 
			}
			
			@Override
			public void onFar(int durationAtPriorityLevel,
					WindowLocation lastLocation) {
				super.onFar(durationAtPriorityLevel, lastLocation);
				_contentView.getLifecycleDelegate().onFar(durationAtPriorityLevel, lastLocation); 
			}
			
			@Override
			public void onOutside() {
				super.onOutside();
				_contentView.getLifecycleDelegate().onOutside();
			}
			
			@Override
			public void onExitFar() {
				super.onExitFar();
				_contentView.getLifecycleDelegate().onExitFar();
			}
			
			@Override
			public void onFocus() {
				super.onFocus();
				//the overlay is enabled by a tap, not by focus
			}
			
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				setOverlayEnabled(false);
			}
			
			// Reports FULL regardless of the content's own load state.
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
			
		};
		
		_scrollView = _viewFactory.createScrollView(context.getActivity());
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

		float boundsWidth = _overlay.bounds.width();
		float boundsHeight = _overlay.bounds.height();
		// Number of bounds-sized chunks the asset spans: an asset 1200 wide in bounds 400 wide
		// gives 3.0.
		float horizontalChunkCount = _overlay.asset.size.width / boundsWidth;
		float verticalChunkCount = _overlay.asset.size.height / boundsHeight;
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _overlay.bounds.width(), horizontalChunkCount, _overlay.bounds.height(), verticalChunkCount, false);
		
		// The smallest scale at which the asset still covers the bounds on both axes, capped at 1:
		// bounds 400x300 and asset 1200x600 give max(0.333, 0.5) = 0.5. The initial scale fits the
		// initial viewport to the bounds and is clamped to [min, 1].
		float minScaling = Math.min(Math.max(boundsWidth / _overlay.asset.size.width, boundsHeight / _overlay.asset.size.height), 1.0f);
		float maxScaling = 1.0f;
		float initialScaling = Math.max(boundsWidth / initialViewport.width(), boundsHeight / initialViewport.height());
		initialScaling = Math.min(Math.max(initialScaling, minScaling), maxScaling);
		
		_scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));
		// Scaling stays off when minScaling is 1, which happens unless the asset is larger than
		// the bounds on both axes.
		_scalingEnabled = (minScaling != maxScaling);
		_scrollView.setScalingEnabled(_scalingEnabled);
		_scrollView.setScalingLimits(minScaling, maxScaling, initialScaling, true);
		_scrollView.setDoubletapEnabled(false);
		
		// Viewport origin shifted by the anchor point for the scale change: anchor x 0.5, bounds
		// 400 and scale 0.5 give left + 0.5*400*(-0.5) = left - 100.
		_initialScrollX = (int) (initialViewport.left + _overlay.anchorPoint.x * boundsWidth * (initialScaling - 1.0f));
		_initialScrollY = (int) (initialViewport.top + _overlay.anchorPoint.y * boundsHeight * (initialScaling - 1.0f));

		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);

		_scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				boolean consumed = false;
				
				// A tap enables the overlay only while it is disabled; otherwise the tap is left
				// unconsumed for other handlers.
				if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
				{
					setOverlayEnabled(true);
					consumed = true;
				}
				
				return consumed;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				boolean consumed = false;
				
				if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
					setOverlayEnabled(false);
					consumed = true;
				}
				
				return consumed;
			}
		});
		
		// Starts disabled, so the content stays hidden until the first tap.
		setOverlayEnabled(false);
	}
	
	/**
	 * Enabling restores scaling only if the asset allows it; disabling hides the content and
	 * resets scale, any running animation and the scroll position so the next enable starts at the
	 * initial view.
	 */
	private void setOverlayEnabled(boolean enable) {
		if (enable) {
			_scrollView.getContentView().setVisibility(View.VISIBLE);
			_scrollView.setScrollingEnabled(true);
			_scrollView.setScalingEnabled(_scalingEnabled);
		} else {
			_scrollView.getContentView().setVisibility(View.INVISIBLE);
			_scrollView.setScrollingEnabled(false);
			_scrollView.setScalingEnabled(false);
			_scrollView.setScaleToDefault();
			_scrollView.finishAnimation();
			_scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
		}

	}

	@Override
	public View getView() {
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		return _contentView.setLayerType(layerType);
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return _contentView.getMemoryEstimate(state);
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
}
