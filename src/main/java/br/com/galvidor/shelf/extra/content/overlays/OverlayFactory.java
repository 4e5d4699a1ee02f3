/*
 * Turns article overlay models into displayable overlay views. contentForOverlay dispatches on the
 * overlay's concrete type: image and hyperlink overlays go through helpers that assemble extra
 * pieces first, while the other supported types get their view built directly, each handed only
 * the services it takes. Hyperlink overlays are rebuilt as button overlays so they share the
 * button path, and multi-state views receive this factory, whose package-private createStateView
 * builds the view for one state. The service fields are filled by field injection after
 * construction.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ButtonOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.HyperlinkOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImageOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImagePanOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImageSequenceOverlay;
import br.com.galvidor.shelf.extra.articlemodel.MultiStateOverlay;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OpenLinkAction;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.articlemodel.ScrollableFrameOverlay;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.articlemodel.WebviewOverlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.MediaUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/*'OverlayFactory' creates overlays' content. 
  It chooses the view that best represents the input overlay and
  returns it promptly to the calling block.
*/
@Singleton
public class OverlayFactory {

	/**
	 * Assigned by the injection adapter after construction; in an instance made with new outside
	 * the injector they stay null.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;
	
	/*Chooses the view to represent 'overlay' depending upon its content type.*/
	public IOverlayView contentForOverlay(final CollectionContext context, DynamicContentContext contentContext, Overlay overlay, float pageScale, IOverlayDataStore dataStore) {
		// Stays null when the overlay matches none of the types below, so callers must handle a
		// null result.
		IOverlayView view = null;
		
		// The checks run in order and the first matching type decides the view, so a type
		// extending another listed type goes to whichever check comes first.
		if (overlay instanceof ImageOverlay) {
			view = contentForImageOverlay(context, contentContext, (ImageOverlay)overlay, pageScale);
		}
		else if (overlay instanceof HyperlinkOverlay) {
			view = contentForHyperlinkOverlay(context, contentContext, (HyperlinkOverlay)overlay, dataStore);
		}
		else if (overlay instanceof MultiStateOverlay) {
			view = new MultiStateOverlayView(context, contentContext, (MultiStateOverlay)overlay, dataStore, this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);
		}
		else if (overlay instanceof ButtonOverlay) {
			view = contentForButtonOverlay(context, contentContext, (ButtonOverlay)overlay, dataStore);
		}
		else if (overlay instanceof WebviewOverlay) {
			view = new WebOverlayView(context, contentContext, (WebviewOverlay)overlay, _signalFactory, _threadUtils);
		}
		else if (overlay instanceof VideoOverlay) {
			// Video is the only case built from a view model taken from the collection context
			// rather than the raw overlay; the cast assumes getOverlay returns a
			// VideoOverlayViewModel for a video overlay.
			VideoOverlayViewModel ovm = (VideoOverlayViewModel) context.getOverlay(context, contentContext, overlay);
			view = new VideoOverlayView(context, contentContext, ovm, _signalFactory);
		}
		else if (overlay instanceof ScrollableFrameOverlay){
			view = new ScrollableFrameOverlayView(context, contentContext, (ScrollableFrameOverlay)overlay, pageScale, _signalFactory);
		}
		else if (overlay instanceof ImageSequenceOverlay){
			view = new ImageSequenceOverlayView(context, contentContext, (ImageSequenceOverlay)overlay, _bitmapUtils);
		}
		else if (overlay instanceof ImagePanOverlay){
			view = new ImagePanOverlayView(context, contentContext, (ImagePanOverlay)overlay, pageScale, _signalFactory);
		}
		else if (overlay instanceof AudioOverlay){
			view = new AudioOverlayView(context, contentContext, (AudioOverlay)overlay, _executor, _threadUtils, _mediaUtils,_mediaManager,_bitmapFactory,_bitmapUtils, _signalFactory);
		}
		
		return view;
	}
	
	/*Returns a view for representing an image overlay*/
	private IOverlayView contentForImageOverlay(final CollectionContext context, DynamicContentContext contentContext, ImageOverlay overlay, float pageScale) {
		// Up to three layers are built: an optional thumbnail background, the main asset view and,
		// for PDFs, a viewport view. A PDF without a thumbnail gets a crossfade holding a
		// viewport; a raster asset without a thumbnail yields the plain main view.
		IOverlayView view;

		// we must have an asset to proceed
		if (overlay.asset == null) {
			// A missing asset is logged and yields null rather than a view.
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s",
					overlay.id);
			view = null;
		}
		else {
			// Besides choosing the renderer, isPdf clears the last constructor flag of every
			// layer, the thumbnail included.
			boolean isPdf = overlay.asset instanceof PdfAsset;
			// render the thumbnail, if there is one
			ImageOverlayView background = null;
			if (overlay.thumbnail != null) {
				// The thumbnail always uses the generic asset renderer, even when the main asset
				// is a PDF.
				background = new ImageOverlayView(context, contentContext, overlay, overlay.thumbnail,
						_rendererFactory.rendererForAsset(overlay.thumbnail),
						LoadPriority.ContentType.OVERLAY_BACKGROUND, pageScale, _signalFactory, !isPdf);
			}

			// For PDFs the main layer uses the PDF renderer with its flag false, and the viewport
			// below renders the same asset with the flag true.
			ImageOverlayView newView = new ImageOverlayView(context, contentContext, overlay, overlay.asset,
					isPdf ? _rendererFactory.rendererForPdfAsset((PdfAsset)overlay.asset, false, null) : _rendererFactory.rendererForAsset(overlay.asset),
					LoadPriority.ContentType.OVERLAY, pageScale, _signalFactory, !isPdf);
			ImageOverlayView viewport = null;

			if (isPdf) {
				viewport = new ImageOverlayView(context, contentContext, overlay, overlay.asset,
						_rendererFactory.rendererForPdfAsset((PdfAsset)overlay.asset, true, null),
						LoadPriority.ContentType.OVERLAY_VIEWPORT, pageScale, _signalFactory, !isPdf);
			}

			// add it to the crossfade overlay view, if we have a thumbnail or have a viewport to cover the thumbnail
			if ((viewport != null) || (background != null)) {
				view = new CrossfadeOverlayView(context.getActivity(), LoadPriority.ContentType.OVERLAY, background, newView, viewport, _signalFactory, contentContext, overlay, -1);
			}
			else {
				view = newView;
			}

			// apply an explicit description for content reference when performing automation
			if (overlay.contentDescriptionForAutomation != null) {
				// The description goes on the view of whichever object is returned, which is the
				// crossfade when one was built.
				view.getView().setContentDescription(overlay.contentDescriptionForAutomation);
			}
		}
		
		return view;
	}
	
	/*Returns a clickable button for displaying a hyper-link overlay*/
	private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, DynamicContentContext contentContext, HyperlinkOverlay overlay, IOverlayDataStore dataStore) {
		ButtonOverlayView view;
		
		// we must have a bounds to proceed
		if (overlay.bounds == null) {
			// Missing bounds return null without logging; the bounds are needed to size the state
			// assets below.
			view = null;
		}
		else {
			// translate a hyper-link into a button with an open link action, and url
			ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
			buttonOverlay.bounds = overlay.bounds;
			// if a content description exists for automation, use it, otherwise poke
			// the uri in so something will be there
			if ((overlay.uri != null) && (overlay.contentDescriptionForAutomation == null))
			{
				// Examples: a uri with description "Buy" gives "Buy"; a uri with no description
				// gives the uri text; neither gives null.
				buttonOverlay.contentDescriptionForAutomation = overlay.uri.toString();
			}
			else
			{
				buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
			}
			
			OnEventOverlayBinding openLinkBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// Clicking opens the uri, carrying over whether navigation needs confirmation and
			// whether the link opens in the application.
			OpenLinkAction openLinkAction = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
			openLinkBinding.action = openLinkAction;
			buttonOverlay.bindings.add(openLinkBinding);

			if (overlay.upStateAssetUri != null) {
				// State images are raster assets sized to the hyperlink bounds; for example,
				// bounds 200 wide and 50 tall give a 200 by 50 Dimension. A missing uri leaves
				// that state without an asset.
				Asset asset = new RasterAsset(overlay.upStateAssetUri, overlay.upStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
				buttonOverlay.normalAsset = asset;
			}
			if (overlay.downStateAssetUri != null) {
				Asset asset = new RasterAsset(overlay.downStateAssetUri, overlay.downStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
				buttonOverlay.downAsset = asset;
			}
			
			view = contentForButtonOverlay(context, contentContext, buttonOverlay, dataStore);
		}
		
		return view;
	}
	
	/*Returns a button to display a button overlay*/
	private ButtonOverlayView contentForButtonOverlay(CollectionContext context, DynamicContentContext contentContext, ButtonOverlay overlay, IOverlayDataStore dataStore) {
		ButtonOverlayView view;
		
		view = new ButtonOverlayView(context, contentContext, overlay, dataStore, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
		
		return view;
	}
	
	/*Creates view for a multi-state overlay state 'state'.*/
	StateView createStateView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay.State state, float pageScale, IOverlayDataStore dataStore) {
		// Passes this factory itself along with the article view utilities, thread and signal
		// services.
		return new StateView(context, contentContext, state, pageScale, dataStore, this, _articleViewUtils, _threadUtils, _signalFactory);
	}

	RemoteViews getViewForAudioNotification() {
		// Builds new remote views on each call from the application's package name and the audio
		// notification layout, without needing an activity.
		return new RemoteViews(
				MainApplication.getAppContext().getPackageName(),
				R.layout.view_audio_notification);
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context context){
		// Returns a new, unconfigured builder on each call.
		return new NotificationCompat.Builder(context);
	}
}
