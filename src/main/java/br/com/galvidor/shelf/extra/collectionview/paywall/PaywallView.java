/*
 * Builds a paywall overlay entirely in code and fills it from its callers. postConstruct must run
 * first: it stores the services, the collection and the element, then creates the background image
 * and a translucent panel holding the title, author, offers list, optional collection link and
 * sign-in button, so the setters would hit null views before it. The offers adapter is created
 * once, on attach, and updateAuthenticationState refreshes the offers on the background executor
 * before handing them to that adapter on the UI thread. The background image is requested at most
 * once, when both an image href and a non-zero size are known, whichever arrives last.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment;
import br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicSizedImageHref;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Paywall shown over content the user is not entitled to: the content's title, author and image,
 * the offers that unlock it, a sign-in button when the publication has sign-in and the user is
 * signed out, and, on an article inside a collection, a link to the collection's own paywall.
 * It builds its children itself; the layout only has to make it the root.
 */
public class PaywallView extends FrameLayout {

    /**
     * Compared by identity with _element in postConstruct: when the paywall is for the collection
     * itself the two are the same object and no collection link is added.
     */
    private Collection _collection = null;
    private ContentElement<?> _element = null;
    private EntitlementService _entitlementService;
    private AuthenticationModel _authenticationModel;
    private ThreadUtils _threadUtils;
    private BackgroundExecutor _executor;
    private SettingsService _settingsService;
    private PurchasingService _purchasingService;
    private DeviceUtils _deviceUtils;

    private ImageView _backgroundView;
    private TextView _titleView;
    private TextView _authorView;
    private OffersRecyclerView _offersView;
    private OffersAdapter _offersAdapter = null;
    private Button _signInButton;

    private String _parentPath = null;
    private DynamicSizedImageHref _imageHref = null;
    /**
     * Set by the first loadImage call that passes its checks and never reset. Both setImageViewUrl
     * and onSizeChanged call loadImage, so this keeps it to one request; later size changes or a
     * new href do not load again.
     */
    private final AtomicBoolean _isImageLoaded = new AtomicBoolean(false);

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call once, before any setter. Each call adds a new background and panel to this frame, so a
     * second call would stack another set of children.
     */
    public void postConstruct(Collection collection, ContentElement element, EntitlementService entitlementService,
                              AuthenticationModel authenticationModel, ThreadUtils threadUtils, BackgroundExecutor executor,
                              SettingsService settingsService, PurchasingService purchasingService, DeviceUtils deviceUtils) {
        _collection = collection;
        _element = element;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _purchasingService = purchasingService;
        _deviceUtils = deviceUtils;

        final Context context = getContext();
        // Converts 16 dp to pixels with dp(): at density 2.0 this is 32 px. It is used for the
        // panel padding and margins, and half of it for the collection link's padding.
        final int padding = dp(16);

        _backgroundView = new ImageView(context);
        _backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(padding, padding, padding, padding);
        // Alpha 0xE6 is 230 of 255, about 90% opaque white, so the background image shows faintly
        // through the panel.
        panel.setBackgroundColor(Color.argb(0xE6, 0xFF, 0xFF, 0xFF));
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelParams.setMargins(padding, padding, padding, padding);
        addView(panel, panelParams);

        _titleView = new TextView(context);
        _titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        _titleView.setTypeface(Typeface.DEFAULT_BOLD);
        _titleView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        _titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(_titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        _authorView = new TextView(context);
        _authorView.setTextColor(Color.rgb(0x61, 0x61, 0x61));
        _authorView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Stays hidden until setAuthor receives non-empty text.
        _authorView.setVisibility(GONE);
        panel.addView(_authorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Offers can only be bought where a purchasing service exists.
        _offersView = new OffersRecyclerView(context, null);
        _offersView.setVisibility(_purchasingService != null ? VISIBLE : GONE);
        panel.addView(_offersView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // An article paywall also leads to the offers of the collection holding it.
        if (_collection != null && _collection != _element && _purchasingService != null) {
            TextView collectionLink = new TextView(context);
            collectionLink.setText(_collection.getTitle());
            collectionLink.setPaintFlags(collectionLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            collectionLink.setTextColor(Color.rgb(0x1E, 0x88, 0xE5));
            collectionLink.setGravity(Gravity.CENTER_HORIZONTAL);
            collectionLink.setPadding(0, padding / 2, 0, padding / 2);
            collectionLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the collection's paywall as a dialog over the activity found by
                    // getActivity().
                    PaywallDialogFragment.showDialog(getActivity(), _collection);
                }
            });
            panel.addView(collectionLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        _signInButton = new Button(context);
        _signInButton.setText(R.string.auth_sign_in);
        // Hidden until updateAuthenticationState decides whether the user needs it.
        _signInButton.setVisibility(GONE);
        _signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // With no activity to host the dialog, the tap does nothing.
                if (activity != null) {
                    // The model is read at tap time, so it decides between the web-view and native
                    // sign-in dialogs as it stands when the user taps.
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                }
            }
        });
        panel.addView(_signInButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        _titleView.setText(title);
    }

    public void setAuthor(String author) {
        _authorView.setText(author);
        // Both null and "" hide the line, so a missing author leaves no empty gap in the panel.
        _authorView.setVisibility(author == null || author.isEmpty() ? GONE : VISIBLE);
    }

    public void setImageViewUrl(String parentPath, DynamicSizedImageHref imageHref) {
        _parentPath = parentPath;
        _imageHref = imageHref;
        // Before the first layout the size is 0 and the URL depends on the size, so the load then
        // waits for onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) {
            loadImage();
        }
    }

    /**
     * Shows the sign-in button only to a signed-out user of a publication with sign-in, and fetches
     * the offers again, since the user's state decides them.
     */
    public void updateAuthenticationState() {
        // Example: hasAuthentication true and isSignedIn false shows the button; once signed in,
        // or when the publication has no sign-in, it is hidden.
        boolean showSignIn = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();
        _signInButton.setVisibility(showSignIn ? VISIBLE : GONE);
        // refreshOffers returns early when there is no purchasing service or element.
        refreshOffers();
    }

    /**
     * Fades the paywall out and then removes it from the layout.
     */
    public void hidePaywall() {
        // Fades out over 300 ms. The end action hides the view and restores alpha to 1, so a later
        // setVisibility(VISIBLE) shows it fully opaque instead of invisible.
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                setAlpha(1f);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The adapter is built only once per view. It needs _element, so if the view is attached
        // before postConstruct no adapter exists until a later attach.
        if (_offersAdapter == null && _element != null) {
            // Inside the activity window touches reach the offers through the viewer's gesture
            // detector; inside a dialog window they must use the platform touch handling.
            Activity activity = getActivity();
            boolean customGestures = activity != null && getRootView() == activity.getWindow().getDecorView();
            _offersView.setCustomGesturesEnabled(customGestures);
            // The adapter receives the same flag as the list, so its items handle touches the same
            // way.
            _offersAdapter = new OffersAdapter(_element, customGestures, _entitlementService, _executor);
            _offersView.setAdapter(_offersAdapter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because no image size can be chosen for them.
        if (w > 0 && h > 0) {
            loadImage();
        }
    }

    private void refreshOffers() {
        if (_purchasingService == null || _element == null) {
            return;
        }
        // Copied to a final local so that the background task and the UI callback both use the
        // element as it was when the refresh started.
        final ContentElement<?> element = _element;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Operation<?> operation = element.refreshOffers();
                    operation.waitForCompletion();
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.OFFERS, e, "Failed to refresh offers for %s", element.getId());
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was never attached there is no adapter, and the offers are
                        // dropped.
                        if (_offersAdapter != null) {
                            _offersAdapter.setOffers(_entitlementService.getExistingOffers(element));
                        }
                    }
                });
            }
        });
    }

    private void loadImage() {
        // compareAndSet both tests and marks the flag, so when setImageViewUrl and onSizeChanged
        // both call this, only the first call that finds the href and path starts a load.
        if (_imageHref == null || _parentPath == null || !_isImageLoaded.compareAndSet(false, true)) {
            return;
        }
        // The size is read on the UI thread before the hand-off, so the URL is built for the size
        // at the time of the call.
        final int width = getWidth();
        final int height = getHeight();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Picks the href for the view size scaled by the device's image size percent,
                    // then resolves it against the parent path. Building the URL can throw
                    // IOException, so it is done on the executor.
                    final String url = _settingsService.createDeliveryUrl(_parentPath,
                            _imageHref.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            // A null URL, a missing activity or a destroyed activity skips the
                            // Glide request.
                            if (url != null && activity != null && !activity.isDestroyed()) {
                                Glide.with(activity)
                                        .load(url)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(_backgroundView);
                            }
                        }
                    });
                } catch (IOException e) {
                    // The loaded flag stays set after this failure, so no further load is
                    // attempted.
                    DpsLog.e(DpsLogCategory.PAYWALL, e, "Failed to get the paywall image url");
                }
            }
        });
    }

    private Activity getActivity() {
        // When the context is not an Activity, for example a wrapped context, the application's
        // current activity is used. This can be null, and the callers check for that.
        return getContext() instanceof Activity ? (Activity) getContext() : MainApplication.getCurrentActivity();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
