/*
 * Shows one card inside a RecyclerView: a thumbnail plus up to three text fields whose sizes,
 * colors, fonts and positions come from a DistilledCardTemplate. setDistilledTemplate looks up the
 * child views, and setCard fills the text and decides clickability. onMeasure and onLayout place
 * the children at the template's precomputed pixel positions, or wait for the template's
 * distillationComplete signal and relayout. onMeasure also starts the thumbnail download on a
 * background executor and hands it to Glide, and onThumbnailDone ends it and requests or cancels a
 * card prefetch. Taps go through the gesture listener to performClick, whose listener opens an
 * article or collection or follows a banner link; a themed foreground drawable drawn over the card
 * shows pressed state.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.BannerEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.browseview.utils.ReplacementTokenParser;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAt;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.glide.DpsGlideUrl;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.vo.CardTemplateDescriptor;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.operation.OperationTaskType;
import br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager;
import br.com.galvidor.shelf.extra.operation.prefetch.PrefetchOperationCreator;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.FontUtils;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A card view showing a thumbnail image and up to three metadata text fields.
 */
public class ImageCardView extends CardView implements HasOnGestureListener
{
    /**
     * Injected dependencies
     */
    @Inject
    ThreadUtils _threadUtils;
    /**
     * These fields are package-private so the members injector in the same package can assign
     * them; they are set by the inject call at the start of the constructor.
     */
    @Inject
    FontUtils _fontUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ArticleEvents _articleEvents;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    OperationManager _operationManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    ApplicationDownloadManager _downloadManager;
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Views
     */
    private LinearLayout _metadataGroup;
    /**
     * Child views are looked up only in setDistilledTemplate, so they stay null until a template
     * is set; onMeasure and onLayout expect that to have happened first.
     */
    private ImageView _thumbnail;
    private View _thumbnailBackground;
    private TextView _field1, _field2, _field3;
    private View _transitionView;
    /**
     * Overlay taken from the theme's selectableItemBackground; its callback is this view and
     * verifyDrawable accepts it, so its state and ripple animations redraw the card.
     */
    private Drawable _foregroundDrawable;

    /**
     * Helpers
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);
    /**
     * Returned by getOnGestureListener and built in the constructor; taps, presses and focus for
     * this card are handled here, since onTouchEvent consumes nothing.
     */
    private OnGestureListener _gestureListener;

    /**
     * Registered with distillationComplete when onMeasure finds the template not yet initialized;
     * requestLayout is posted to the view's queue instead of called inside the dispatch, and the
     * next measure pass then takes the initialized branch.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestLayout();
                }
            });
        }
    };

    /**
     * Reached through performClick from onSingleTapUp, which has already made the card
     * unclickable; every branch sets clickable back to true, so a second tap cannot start a second
     * navigation while the first one runs.
     */
    View.OnClickListener _cardViewOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContentElement<?> content = _card.getContentElement();
            if(content instanceof Article || content instanceof Collection)
            {
                openNewFragment();
            }
            else if(content instanceof Banner)
            {
                final Banner banner = (Banner)content;
                _bannerEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                Uri uri = Uri.parse(banner.getWebLinkUrl());
                // Only banners with the WEB_LINK tap action and a non-null URL are clickable, so
                // the URL parsed here is never null.
                String scheme = uri.getScheme();
                // getScheme returns null for a URL without a scheme, so the comparisons are made
                // on the constants; isContentClickable only screens out banners with a null URL.
                if("navto".equalsIgnoreCase(scheme))
                {
                    // navto and goto links are handled inside the app by the collection's
                    // navigation controller; navto also receives this card.
                    _collectionContext.getNavigationController().handleNavToUri(uri, ImageCardView.this);
                }
                else if("goto".equalsIgnoreCase(scheme))
                {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                }
                else
                {
                    // Any other scheme is passed to UriUtils with no activity; the last flag is
                    // true only when UriUtils sees an HTTP or file URI.
                    UriUtils.handleUri(null, null, uri,
                                       UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }
                setClickable(true);
            }
            else
            {
                // Clickability is restored before throwing; otherwise the card would stay
                // unclickable after the exception.
                setClickable(true);
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
        }
    };

    /**
     * Glide callbacks for the thumbnail request; onException always calls onThumbnailDone(true),
     * onResourceReady only while a card is still bound, and both return false so Glide still
     * updates the target itself.
     */
    private final RequestListener _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target,
                boolean isFirstResource) {
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target,
                boolean isFromMemoryCache, boolean isFirstResource) {
            if (_card != null) {
                // With performance logging on, the thumbnail URL is rebuilt the same way loadImage
                // built it, so this end timestamp pairs with the start logged there.
                if (MainApplication.isPerformance()) {
                    ContentElement<?> content = _card.getContentElement();
                    try {
                        String url = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getHrefForSize(
                                        _distilledTemplate.image.width, _distilledTemplate.image.height,
                                        _deviceUtils.getImageSizePercent()));
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST",
                                    "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + url);
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                    }
                }

                onThumbnailDone(true);
            }
            return false;
        }
    };

	/**
	 * Constructor used by layout inflation; dependencies are injected from the application graph
	 * first, so the fields are set before any listener or layout pass can run.
	 */
	public ImageCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        //Set the onclick listener
        setOnClickListener(_cardViewOnClickListener);

        //Get the foreground drawable
        final int[] attributes = new int[] { android.R.attr.selectableItemBackground };
        // The attribute is resolved against the current theme; the TypedArray is recycled as soon
        // as index 0 has been read.
        TypedArray ta = context.obtainStyledAttributes(attributes);
        _foregroundDrawable = ta.getDrawable(0);
        ta.recycle();
        // With this view as callback, the drawable's state and ripple animations call back into
        // the card, which verifyDrawable lets through.
        _foregroundDrawable.setCallback(this);

        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
            {
                @Override
                public boolean onDown(MotionEvent e)
                {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e)
                {
                    if(isClickable())
                    {
                        ImageCardView.this.setPressed(true);
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // handled starts true, so a tap on a non-clickable card is still reported as
                    // handled; a clickable card is made unclickable before performClick, so repeat
                    // taps are ignored until the click listener restores it, and the pressed look
                    // is cleared after the system pressed-state duration.
                    boolean handled = true;
                    if(isClickable())
                    {
                        ImageCardView.this.setClickable(false);
                        ImageCardView.this.setPressed(true);
                        postDelayed(new Runnable() { @Override public void run()
                        { ImageCardView.this.setPressed(false); }
                        }, ViewConfiguration.getPressedStateDuration());

                        handled = ImageCardView.this.performClick();
                    }
                    return handled;
                }

                @Override
                public void onLongPress(MotionEvent e)
                {
                    // Unlike a tap, a long press leaves the card clickable.
                    if(isClickable())
                    {
                        ImageCardView.this.setPressed(true);
                        postDelayed(new Runnable()
                        {
                            @Override public void run()
                            { ImageCardView.this.setPressed(false); }

                        }, ViewConfiguration.getPressedStateDuration());

                        ImageCardView.this.performLongClick();
                    }
                }

                @Override
                public boolean onUp(MotionEvent e)
                {
                    // Focus is requested on release only when the card can take focus in touch
                    // mode and does not already have it.
                    if (isFocusable() && isFocusableInTouchMode() && !isFocused())
                    {
                        requestFocus();
                    }

                    return true;
                }

                @Override
                public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta)
                {
                    // Any scroll attempt clears the pressed highlight; the card offers no scroll
                    // descriptor of its own.
                    ImageCardView.this.setPressed(false);
                    return null;
                }
            };
	}

    /**
     * Sets the DistilledCardTemplate and binds the child views when the template changes.
     */
    @Override
    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate)
    {
        // Compared by identity, so setting the same template object again skips the lookups; if
        // that template becomes initialized later, onMeasure applies it.
        if(distilledTemplate != _distilledTemplate)
        {
            _distilledTemplate = distilledTemplate;

            _thumbnail                  = (ImageView)findViewById(R.id.card_thumbnail);
            _thumbnailBackground        = findViewById(R.id.card_thumbnail_background);
            _metadataGroup              = (LinearLayout)findViewById(R.id.card_metadata_group);
            _field1                     = (TextView)findViewById(R.id.card_textfield_1);
            _field2                     = (TextView)findViewById(R.id.card_textfield_2);
            _field3                     = (TextView)findViewById(R.id.card_textfield_3);
            _transitionView             = findViewById(R.id.card_transition_screen);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Each card gets a random transition name so shared-element transitions can tell
                // cards apart; setTransitionName exists only from Lollipop on.
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            // Does nothing until the template is initialized; onMeasure calls it again on every
            // pass.
            updateTemplateProperties();
        }
    }

    /**
     * Updates the position and properties of the image and the metadata group
     */
    private void updateTemplateProperties()
    {
        if(_distilledTemplate.initialized)
        {
            // The margins go on RecyclerView layout params, so the card has to be a direct child
            // of a RecyclerView for this cast to succeed.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)getLayoutParams();
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
                          _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);
            setBackgroundColor(_distilledTemplate.backgroundColor);

            //Image
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            //Metadata fields
            //Field 1
            DistilledCardTemplate.DistilledTextField field;
            field = _distilledTemplate.metadataGroup.field1;
            // A field is shown only when the template defines it and setCard produced non-empty
            // text; for example, field1 tokens that parse to an empty string leave it GONE, so the
            // LinearLayout closes the gap.
            if(field != null && _field1.getText().length() != 0)
            {
                _field1.setVisibility(VISIBLE);
                // New params are built on each pass, so only the template's margins apply and
                // earlier params are replaced.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft,    field.marginTop,
                               field.marginRight,   field.marginBottom);

                _field1.setWidth(       field.width);
                _field1.setBackgroundColor(   field.backgroundColor);
                _field1.setTextColor(         field.fontColor);
                // setTextSize with a single float takes the size in scaled pixels.
                _field1.setTextSize(          field.fontSize);
                // addedLineHeight is added to each line in pixels; the multiplier of 1 leaves the
                // base line height unchanged.
                _field1.setLineSpacing(field.addedLineHeight, 1.0f);
                _field1.setTypeface(_fontUtils.getFontFace(field.fontFace));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // setLetterSpacing exists only from Lollipop on; on older versions
                    // letterSpacing has no effect.
                    _field1.setLetterSpacing(field.letterSpacing);
                }


                // Any alignment other than CENTER or RIGHT, LEFT included, falls through to left
                // gravity.
                switch(field.align)
                {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field1.setGravity(Gravity.LEFT);
                }
                _field1.setPadding(field.paddingLeft, field.paddingTop,
                                   field.paddingRight, field.paddingBottom);
                _field1.setLayoutParams(llp);
            }
            else
            {
                _field1.setVisibility(GONE);
            }

            //Field2
            field = _distilledTemplate.metadataGroup.field2;
            // Same rules as field 1: the template must define field 2 and its parsed text must not
            // be empty.
            if(field != null && _field2.getText().length() != 0)
            {
                _field2.setVisibility(VISIBLE);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft,    field.marginTop,
                               field.marginRight,   field.marginBottom);

                _field2.setWidth(       field.width);
                _field2.setBackgroundColor(   field.backgroundColor);
                _field2.setTextColor(         field.fontColor);
                _field2.setTextSize(          field.fontSize);
                _field2.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    _field2.setLetterSpacing(field.letterSpacing);
                }


                switch(field.align)
                {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field2.setGravity(Gravity.LEFT);
                }
                _field2.setPadding(field.paddingLeft, field.paddingTop,
                                   field.paddingRight, field.paddingBottom);
                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
            }
            else
            {
                _field2.setVisibility(GONE);
            }

            //Field3
            field = _distilledTemplate.metadataGroup.field3;
            // Same rules as field 1, applied to field 3.
            if(field != null && _field3.getText().length() != 0)
            {
                _field3.setVisibility(VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft,    field.marginTop,
                               field.marginRight,   field.marginBottom);

                _field3.setWidth(       field.width);
                _field3.setBackgroundColor(   field.backgroundColor);
                _field3.setTextColor(         field.fontColor);
                _field3.setTextSize(          field.fontSize);
                _field3.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    _field3.setLetterSpacing(field.letterSpacing);
                }

                switch(field.align)
                {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field3.setGravity(Gravity.LEFT);
                }
                _field3.setPadding(field.paddingLeft, field.paddingTop,
                                   field.paddingRight, field.paddingBottom);
                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
            }
            else
            {
                _field3.setVisibility(GONE);
            }

            //Metadata group
            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
                                      _distilledTemplate.metadataGroup.paddingTop,
                                      _distilledTemplate.metadataGroup.paddingRight,
                                      _distilledTemplate.metadataGroup.paddingBottom);
            // Sets the vertical placement of the text inside the metadata group; anything other
            // than BOTTOM or CENTER falls through to TOP.
            switch(_distilledTemplate.metadataGroup.align)
            {
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                case TOP:
                default:
                    _metadataGroup.setGravity(Gravity.TOP);
            }
            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    /**
     * On each initialized pass, the template properties are applied again, because setCard may
     * have changed which fields are empty. The card is then measured to exact sizes, and loadImage
     * is called.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure the transition view on every sdk version, even if it is invisible
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);
        if(_distilledTemplate.initialized)
        {
            updateTemplateProperties();
            // EXACTLY specs of the template size ignore the parent's offer; a 300 by 400 template
            // yields a 300 by 400 card whatever the RecyclerView proposes.
            super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
            _thumbnailBackground.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                                         MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            _thumbnail.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            _metadataGroup.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                           MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

            // Called on every measure pass; the flag reset in setCard lets only the first pass
            // after a bind start a download, and later passes go to loadImage's else branch and
            // call onThumbnailDone again.
            loadImage();
        }
        else
        {
            // Until distillation completes, the card measures with the parent's specs and
            // registers _cardRefresherHandler to relayout it when the template is ready.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Children are placed at the template's coordinates relative to the card; when image.isVisible
     * is false the image views are not laid out and keep their last bounds, and before
     * initialization only the transition view is placed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Layout the transition view on every sdk version
        _transitionView.layout(0, 0, r - l, b - t);
        if(_distilledTemplate.initialized)
        {
            if(_distilledTemplate.image.isVisible)
            {
                _thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top,
                                            _distilledTemplate.image.right, _distilledTemplate.image.bottom);
                _thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top,
                                  _distilledTemplate.image.right, _distilledTemplate.image.bottom);
            }

            _metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top,
                          _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
        }
    }

    /*************************************************************************************************
     *
     * Foreground drawing code
     *
     *************************************************************************************************/
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Copies the card's pressed and focused state into the overlay and invalidates, so the
        // overlay is redrawn to match.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The overlay always covers the whole card, and its bounds follow every size change.
        _foregroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Drawn after super.draw, so the overlay sits on top of the thumbnail, text and
        // background.
        _foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Accepting the overlay here lets its invalidation requests redraw this view during its
        // animations.
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        // When the view jumps to its current state, the overlay's state animation is skipped as
        // well.
        _foregroundDrawable.jumpToCurrentState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        // Moves the ripple origin to the touch point; onTouchEvent calls this on Lollipop and
        // later.
        _foregroundDrawable.setHotspot(x, y);
    }

    /*************************************************************************************************
     *
     * Misc. code
     *
     *************************************************************************************************/

    /**
     * Sets the card and if not null, will set the text of the TextViews inside
     * of this view.
     * @param card to bind to
     */
    @Override
    public void setCard(Card card)
    {
        super.setCard(card);
        // A null card only updates CardView's state; text, image and clickability keep their
        // previous values.
        if(card != null)
        {
            if (_thumbnail != null)
            {
                // Clears the previous card's image at once, so a recycled card shows no stale
                // thumbnail while the new one loads; _thumbnail is null until a template has been
                // set.
                _thumbnail.setImageResource(android.R.color.transparent);
            }

            // Resetting the flag lets the next measure pass start one new thumbnail download for
            // this card.
            _thumbnailImageLoaded.set(false);
            // The accessibility text joins the defined fields with spaces: field1 "Title", no
            // field2 and field3 "Author" give "Title Author", while only field2 "X" gives " X"
            // with a leading space.
            String contentDescriptionForAccessibility = "";
            ContentElement<?> content = card.getContentElement();
            CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();

            if(metadataGroup.field1 != null)
            {
                // Token text is resolved against the content element with the context inherited
                // from CardView; fields the template lacks are cleared so that
                // updateTemplateProperties hides them.
                String textfield1 = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, content, _context);
                _field1.setText(textfield1);
                contentDescriptionForAccessibility = textfield1;
            }
            else
            {
                _field1.setText("");
            }

            if(metadataGroup.field2 != null)
            {
                String textfield2 = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, content, _context);
                _field2.setText(textfield2);
                contentDescriptionForAccessibility += " " + textfield2;
            }
            else
            {
                _field2.setText("");
            }

            if(metadataGroup.field3 != null)
            {
                String textfield3 = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, content, _context);
                _field3.setText(textfield3);
                contentDescriptionForAccessibility += " " + textfield3;
            }
            else
            {
                _field3.setText("");
            }
            // When no field is defined the text stays empty, and the noTitle string is used
            // instead.
            setContentDescriptionForAccessibility(contentDescriptionForAccessibility);

            // The gesture listener ignores taps on a card that is not clickable.
            setClickable(isContentClickable(content));
        }
    }

    /**
     * Only banners can be non-clickable: a banner needs the WEB_LINK tap action and a non-null
     * URL; articles, collections and any other content are always clickable.
     */
    private boolean isContentClickable(ContentElement content)
    {
        boolean clickable = true;
        if(content instanceof Banner)
        {
            Banner banner = (Banner)content;
            if(banner.getTapAction() != Banner.TapAction.WEB_LINK || banner.getWebLinkUrl() == null)
            {
                clickable = false;
            }
        }
        return clickable;
    }

    /**
     * Only forwards the touch point to the overlay's hotspot; taps reach the card through the
     * OnGestureListener instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Send the hotspot down to the drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        // the event is not consumed here
        return false;
    }

    public void setContentDescriptionForAccessibility(String description)
    {
        // Null or empty text falls back to the noTitle resource; whitespace such as " " is kept as
        // it is.
        if(!Strings.isNullOrEmpty(description))
        {
            this.setContentDescription(description);
        }
        else
        {
            this.setContentDescription(getResources().getString(R.string.noTitle));
        }
    }


    /**
     * Returns true only for collections, when either the SkipCollectionBrowsePage preference is on
     * or the collection opens to CONTENT_VIEW; articles never skip, whatever the preference says.
     */
    private boolean shouldSkipLevel(ContentElement<?> content)
    {
        boolean shouldSkip = false;
        boolean skipBrowsePageOnClick = false;
        if(_preferencesService.getBoolean("SkipCollectionBrowsePage", false))
        {
           skipBrowsePageOnClick = true;
        }

        if(content instanceof Collection)
        {
            final Collection col = (Collection)content;
            if(skipBrowsePageOnClick || Collection.OpenTo.CONTENT_VIEW == col.getOpenTo())
            {
                shouldSkip = true;
            }
        }

        return shouldSkip;
    }

    /**
     * Saves the current collection's scroll position at this card, picks how to load the target,
     * tracks the click, then calls navigateTo and makes the card clickable again.
     */
    private void openNewFragment()
    {
        Activity activity = MainApplication.getCurrentActivity();
        // Without a current activity nothing navigates, and clicks are re-enabled so the user can
        // tap again.
        if(activity == null)
        {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW,"Current activity was null when trying to open a new activity.");
            setClickable(true);
        }
        else
        {
            // An unversioned collection element is updated through its unversioned reference
            // before navigating.
            if (!_card.getCollectionElement().isVersioned())
            {
                _card.getCollectionElement().getUnversionedReference().update(false);
            }
            final ContentElement<?> content = _card.getContentElement();
            // load stays null when the card has no _collectionElement, and navigateTo is then
            // called with null.
            LoadAt load = null;
            if(_collectionElement != null)
            {
                // The scroll position names the clicked content, so coming back to this collection
                // can scroll to the card, and it is persisted before the navigation starts.
                _collectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()),
                        new NavigationController.ScrollDescriptor(this, false), false);
                _collectionElement.backgroundPersist();
                ContentElement<?> backStackCollectionContent = _collectionElement.getContentElement();

                // In a search result the target type is VIEW for a collection and ARTICLE
                // otherwise, and the load carries the search keyword.
                if (backStackCollectionContent instanceof Collection && ((Collection) backStackCollectionContent).isSearch()) {
                    LoadAt.Target target =
                            new LoadAt.Target(content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE, content.getName());
                    load = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) backStackCollectionContent).getSearchKeyword(), target);
                }
                else if(shouldSkipLevel(content))
                {
                    //We should skip the collection browse view for our content navigation
                    load = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _card.getCollectionElement().getId(), null, null, _collectionContext, null);
                    // Skipping loads by the clicked card's own element id; for non-shell content,
                    // the update check runs on the background executor so the click does not wait
                    // for it.
                    _executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!content.isShell())
                            {
                                _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                            }
                        }
                    });
                }
                else
                {
                    // Otherwise the load uses the id of the collection that contains this card.
                    load = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _collectionElement.getId(), null, null, _collectionContext, null);
                }

                // Collections count as collection clicks; the only other content that gets here is
                // articles, which count as article clicks.
                if(content instanceof Collection)
                {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
                else
                {
                    _articleEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }

            }

            //noinspection ConstantConditions
            _collectionContext.getActivity().navigateTo(load, this);
            setClickable(true);
        }
    }

    /**
     * Fades the transition screen in from 10 percent to full opacity over 200 ms; before Lollipop
     * it does nothing.
     */
    public void showTransitionView()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            _transitionView.setVisibility(View.VISIBLE);
            Animation alphaAnimation = new AlphaAnimation(0.1f, 1f);
            alphaAnimation.setDuration(200);
            _transitionView.startAnimation(alphaAnimation);
        }
    }

    /**
     * Fades out over 200 ms and sets INVISIBLE only at the end, so the screen stays drawn during
     * the fade; before Lollipop it does nothing.
     */
    public void hideTransitionView()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Animation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {/*Not Used*/}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    _transitionView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {/*Not Used*/}
            });
            _transitionView.startAnimation(alphaAnimation);
        }
    }

    public View getTransitionView()
    {
        return _transitionView;
    }

    /**
     * Builds the sized thumbnail URL off the UI thread, then starts Glide on the UI thread; with
     * no dynamic thumbnail href, or when this bind has already started a download, it calls
     * onThumbnailDone(true) instead.
     */
    private void loadImage() {
        final ContentElement content = _card.getContentElement();
        if (content.getDynamicThumbnailHref() != null &&
                content.getDynamicThumbnailHref().getDefaultHref() != null &&
                _thumbnailImageLoaded.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sized URL comes from the template's image width and height and the
                        // device's image size percent; if building either URL throws IOException
                        // it is logged, and neither Glide nor onThumbnailDone runs for this bind.
                        final String url = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getHrefForSize(
                                        _distilledTemplate.image.width, _distilledTemplate.image.height,
                                        _deviceUtils.getImageSizePercent()));
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s",
                                _distilledTemplate.image.width, _distilledTemplate.image.height, url);
                        final String originalUrl = _settingsService.createDeliveryUrl(
                                content.getSelfHref(), content.getDynamicThumbnailHref().getDefaultHref());
                        // The default-size URL is passed as a fallback only when it differs from
                        // the sized one; when both come out as the same string, the fallback is
                        // null.
                        final String thumbnailFallbackOriginalUrl = originalUrl.equals(url) ? null : originalUrl;
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST",
                                    "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + url);
                        }

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // _context is cast to Activity, and a destroyed activity gets no
                                // request.
                                if (((Activity)_context).isDestroyed()) {
                                    return;
                                }
                                // Registered as pending before the request; onThumbnailDone
                                // unregisters it after success, error or detach.
                                _downloadManager.registerPendingGlideView(ImageCardView.this);
                                // The model carries the collection element's content and both
                                // URLs, and the listener's callbacks lead to onThumbnailDone;
                                // centerCrop fills the template's image size, and SOURCE caching
                                // keeps the downloaded original.
                                Glide.with(_context).load(new DpsGlideUrl(
                                        _collectionElement.getContentElement(), url, thumbnailFallbackOriginalUrl))
                                        .listener(_glideListener)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(_thumbnail);
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
                    }
                }

            });
        } else {
            onThumbnailDone(true);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching ends the pending download and cancels the card prefetch instead of requesting
        // it.
        onThumbnailDone(false);
    }

    /**
     * Always unregisters the view. With a card bound, it reports completion and, unless
     * DisableCardPrefetch is set, requests a CARD_PREFETCH for the card when prefetchCard is true
     * or cancels it when false.
     */
    private void onThumbnailDone(boolean prefetchCard) {
        _downloadManager.unregisterPendingGlideView(ImageCardView.this);
        if (_card != null) {
            onDownloadComplete();
            if (!_preferencesService.getBoolean("DisableCardPrefetch", false)) {
                if (prefetchCard) {
                    _operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, _card,
                            new PrefetchOperationCreator(_operationFactory, _card), false);
                } else {
                    _operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
                }
            }
        }
    }
}
