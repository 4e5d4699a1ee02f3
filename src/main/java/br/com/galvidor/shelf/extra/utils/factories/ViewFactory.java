/*
 * Builds the app's screens and widgets. Most methods get a LayoutInflater from the given Activity
 * or Context, inflate a layout resource and cast the root to the expected view class. Views that
 * need services after inflation receive them through postConstruct, fed from the fields injected
 * into this singleton, so those fields must be set before such methods run. The collection screen
 * container also gets margins for the status bar and soft navigation bar. The collection fragment
 * is either restored from saved state or newly added to the activity.
 */
package br.com.galvidor.shelf.extra.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.browseview.view.HtmlCardView;
import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.browseview.view.UpdatePill;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.collectionview.paywall.PaywallView;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinView;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionDrawerLayout;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionView;
import br.com.galvidor.shelf.extra.collectionview.view.EntityView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.enums.Orientation;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    /**
     * Services injected by the adapter and passed on to views. They stay null on an instance made
     * with new ViewFactory(), so the postConstruct-based methods and createCollectionViewContainer
     * need an injected instance.
     */
    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authModel;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    @Inject
    PinManager _pinManager;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    PurchasingService _purchasingService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    public ViewFactory() {
    }

    public ScrollView2D createScrollView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the XML root's layout params are not applied and the caller must
        // attach the view itself. The cast throws ClassCastException if the layout root is not a
        // ScrollView2D.
        return (ScrollView2D) inflater.inflate(R.layout.view_scrollview2d, null);
    }

    public void inflateVideoOverlayView(Context context, ViewGroup scrollable) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing scrollable as the root attaches the overlay's views to it directly, and the
        // returned view is discarded.
        inflater.inflate(R.layout.video_overlay, scrollable);
    }

    public void inflateVideoControls(Context context, ViewGroup target) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // As with the overlay, the controls become children of target instead of being returned.
        inflater.inflate(R.layout.video_controls, target);
    }

    public ViewGroup createFullscreenVideoView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ViewGroup) inflater.inflate(R.layout.activity_fullscreen_video, null);
    }

    public ArticleView createArticleView(Activity activity) {
        // Built in code, so no layout resource or inflater is involved.
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (EntityView) inflater.inflate(R.layout.view_browse_view_container, null);
    }

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so parent only supplies layout params and the caller decides when
        // to add the view. postConstruct runs before returning, so callers always get an
        // initialised splash screen.
        SplashScreenView view = (SplashScreenView)inflater.inflate(R.layout.view_splash_screen, parent, false);
        view.postConstruct();
        return view;
    }

    public PaywallView createPaywallView(Activity activity, ViewGroup parent, Collection coll, ContentElement element) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView view = (PaywallView)inflater.inflate(R.layout.view_paywall, parent, false);
        // The paywall needs the collection and element being shown plus seven injected services.
        // They are handed over here because this factory does not field-inject the views it
        // inflates.
        view.postConstruct(coll, element,  _entitlementService, _authModel,  _threadUtils,  _executor,  _settingsService,  _purchasingService, _deviceUtils);
        return view;
    }

    public UpdatePill createUpdatePill(Activity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill view = (UpdatePill) inflater.inflate(R.layout.view_update_pill, parent, false);

        // Unlike the splash, paywall and pin views, no postConstruct is called, so the pill is
        // returned exactly as inflated.
        return view;
    }

    public PinView createPinView(Activity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView view = (PinView) inflater.inflate(R.layout.view_pin_button, parent, false);
        // The pin button gets the pin manager, thread helper and analytics events it needs before
        // the caller sees it.
        view.postConstruct(_pinManager,  _threadUtils, _collectionEvents);
        return view;
    }

    public ImageCardView createImageCardView(ViewGroup parent) {
        // There is no Activity argument here, so the parent's own Context supplies the inflater.
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ImageCardView) inflater.inflate(R.layout.image_card_view, parent, false);
    }

    public HtmlCardView createHtmlCardView(BrowseView target) {
        // The card is built in code around the given BrowseView rather than from a layout.
        return new HtmlCardView(target);
    }

    public View createSpinningWheelCardView(ViewGroup parent) {
        // LayoutInflater.from does the same system-service lookup as the other methods. No cast is
        // needed because a plain View is returned.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.spinning_wheel, parent, false);
    }

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated unattached, with the same cast rule as the other root-level layouts.
        CollectionView layout = (CollectionView) inflater.inflate(R.layout.fragment_collection, null);
        return layout;
    }

    public CollectionDrawerLayout createCollectionViewContainer(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout layout = (CollectionDrawerLayout) inflater.inflate(
                R.layout.activity_collection, null);
        int statusBarHeight = _deviceUtils.getStatusBarHeight();
        //used in drawer and top action bar so they don't show underneath the status bar.
        View drawer = layout.findViewById(R.id.drawer);
        // The cast assumes the drawer sits directly inside a DrawerLayout. The params object is
        // edited in place without setLayoutParams, so the new margins apply when the fresh tree is
        // first laid out.
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;

        View toolbar = layout.findViewById(R.id.toolbar);
        // This cast assumes the toolbar's parent is an AppBarLayout, and changing that nesting in
        // the layout makes it throw ClassCastException.
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarParams.topMargin = statusBarHeight;

        // A phone in landscape gets the navigation bar width as the app bar's right margin and no
        // bottom margin on the drawer. A tablet in either orientation, or a phone in portrait,
        // instead gets the navigation bar height as the drawer's bottom margin.
        if (Orientation.LANDSCAPE == _deviceUtils.getCurrentOrientation() && !MainApplication.isTablet()) {
            //land on phone
            View appBar = layout.findViewById(R.id.app_bar_layout);
            // Assumes the app bar's parent is a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) appBar.getLayoutParams();
            params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
        } else {
            //port or tablet
            layoutParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
        }

        return layout;
    }


    public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String fragmentTAG) {
        CollectionFragment fragment = null;
        // A null bundle means a fresh start, so a new fragment is added. Otherwise the reference
        // saved under fragmentTAG is looked up, and a new fragment is added only if none was
        // stored.
        if ( savedInstanceState == null ) {
            fragment = addFragment(activity, fragmentTAG);
        }
        else {
            FragmentManager manager = activity.getSupportFragmentManager();
            // getFragment returns null when the bundle has no entry for this key, which leads to
            // the fallback below.
            fragment = (CollectionFragment) manager.getFragment(savedInstanceState, fragmentTAG);
            if ( fragment == null ) {
                fragment = addFragment(activity, fragmentTAG);
            }
        }
        return fragment;
    }


    private CollectionFragment addFragment(FragmentActivity activity, String fragmentTAG) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        CollectionFragment fragment = new CollectionFragment();
        // The fragment is added to the view with id collection_container, so that container must
        // be in the activity's content view when the transaction runs. The tag makes the fragment
        // findable again by name.
        transaction.add(R.id.collection_container, fragment, fragmentTAG);
        // commit is asynchronous, so the fragment is returned before the transaction has run and
        // its view may not exist yet. commit also throws IllegalStateException if the activity has
        // already saved its state.
        transaction.commit();
        return fragment;
    }
}
