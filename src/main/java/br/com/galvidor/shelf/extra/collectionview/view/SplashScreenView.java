/*
 * A custom ViewGroup that shows a loading screen for an Operation: a title, a circular image, a
 * progress wheel, a progress or error text and a retry button, centred, with any other children
 * stacked above and below. setOperation hooks the operation's child pause and resume events and
 * its removed signal. Both are posted to the UI thread, where they update the message, the wheel
 * and the retry button. Child views are resolved by postConstruct, which setOperation and onLayout
 * both call. The splash image is requested once, on a layout after setImageViewUrl: the URL is
 * built on the background executor and handed to Glide on the UI thread.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.DynamicSizedImageHref;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationChildItemListener;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.operation.exceptions.ModelObjectException;
import br.com.galvidor.shelf.extra.operation.refresh.SearchRefreshOperation;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

	/**
	 * Each type ends by setting the view GONE once its last animator finishes.
	 */
	public enum AnimationType {
		REVEAL_AND_HIDE,
		FADE_AND_HIDE,
		TWO_STAGE_FADE_AND_HIDE
	}

    @Inject ThreadUtils _threadUtils;
    @Inject SettingsService _settingsService;
    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject DeviceUtils _deviceUtils;

	private TextView _operationProgressView = null;
	private TextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
	private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;

    private AlertDialog _previewHintDialog = null;
	private DynamicSizedImageHref _dynamicImageUrl = null;
	private String _parentPath = null;
	/**
	 * Flipped once by loadImage, so the image is requested at most once per view even though
	 * onLayout calls loadImage on every pass. Nothing resets it.
	 */
	private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;

    private Operation _operation = null;
    /**
     * May be null, and then state changes leave the message as it is. A state missing from the map
     * yields null, which clears the message.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Last text announced for accessibility, kept so a repeated error is not spoken twice. A retry
     * click clears it.
     */
    private String _previousAccessibilityMessage = null;

    /**
     * Set when the shown operation fails, so later pause or resume events cannot overwrite the
     * error text. setOperation resets it.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Child operations that are paused now. It is read and written only inside UI-thread
     * runnables.
     */
    private final Set<Operation> _pausedOperations = new HashSet();

    private Context _context;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {
        @Override
        public void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state) {
            // Only PAUSED and ACTIVE change the text here. Completion and failure arrive through
            // the removed handler.
            switch (state) {
                case PAUSED:
                case ACTIVE: {
                    final OperationState finalState = state;
                    final Operation finalOperation = operation;

                    // The set and the text view are touched only on the UI thread, so the event is
                    // posted there with copies of its arguments.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalState == OperationState.PAUSED) {
                                _pausedOperations.add(finalOperation);
                            } else {
                                _pausedOperations.remove(finalOperation);
                                // A resume shows the ACTIVE text only when no other child is still
                                // paused. Example: children A and B pause, then A resumes; B is
                                // still in the set, so the PAUSED text stays.
                                if (!_pausedOperations.isEmpty()) return;
                            }

                            // After a failure, the error text wins over any later pause or resume
                            // text.
                            if (_operationStateTextMap != null && !_hasOperationFailed) {
                                setProgressMessage(_operationStateTextMap.get(finalState), false);
                            }
                        }
                    });
                    break;
                }
                default: break;
            }
        }
    };

    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        public void onProgressUpdate(float percentage) { }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            //Shows the download progress percentage
            _operationProgressView.setVisibility(VISIBLE);
        }
    };

    /**
     * Runs when the operation is removed and also once directly from setOperation, so it can see
     * an operation that is still running. Such states hit the default case and change nothing.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The removal of an operation that a retry has already replaced tells nothing
                    // of the one now shown.
                    if (operation != _operation) {
                        return;
                    }

                    // Read inside the runnable, so this is the state when the runnable runs, not
                    // when the signal was dispatched.
                    final OperationState state = operation.getState();

                    switch (state) {
                        case FAILED: {
                            _hasOperationFailed = true;
                            // Shown even when the wheel never went determinate, so the error text
                            // is visible.
                            _operationProgressView.setVisibility(VISIBLE);
                            /**
                             * Hide the progress wheel if it is indeterminate.
                             */
                            if (!_progressWheel.isDeterminate()) {
                                _progressWheel.setVisibility(INVISIBLE);
                            }

                            _retryButton.setVisibility(VISIBLE);
                            _imageView.setHightlightEnabled(true);

                            final Throwable throwable = operation.getThrowable();
                            // Exactly one message is set per failure, chosen by the throwable's
                            // type, and each one is forced to be announced for accessibility.
                            if (throwable instanceof UnknownHostException) {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                            } else if (throwable instanceof DistributionException) {
                                final DistributionException distributionException = (DistributionException) throwable;
                                // The dialog comes in addition to the error text set below, not
                                // instead of it.
                                if (isErrorFromNonExistingPreviewPublication(distributionException)) {
                                    showPreviewHintDialog();
                                }

                                if (distributionException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                    setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                } else {
                                    setProgressMessage(distributionException.getUserFacingErrorMessage(), true);
                                }
                            } else if (throwable instanceof ModelObjectException && operation instanceof SearchRefreshOperation) {
                                // A model error from a search refresh shows its own text and turns
                                // the retry button and the highlight back off, so this failure
                                // offers no retry.
                                setProgressMessage(((ModelObjectException) throwable).getUserFacingErrorMessage(), true);
                                _retryButton.setVisibility(INVISIBLE);
                                _imageView.setHightlightEnabled(false);
                            } else {
                                setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                            }
                            break;
                        }
                        case COMPLETED:
                            // Fall through
                        case CANCELLED: {
                            //Update the operation label with the text for the state
                            if (_operationStateTextMap != null) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    };


    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // showPreviewHintDialog and loadImage cast this to Activity, so the view must be created
        // with an Activity context.
        _context = context;
    }

    /**
     * Does its work only once per view, and it needs the child views to exist already.
     */
    public void postConstruct() {
        if (_hasPostConstructed)
            return;
        _titleView = (TextView) dpsFindViewById(R.id.splash_screen_title);
        _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);
        _imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);
        _operationProgressView = (TextView) dpsFindViewById(R.id.splash_screen_operation_progress);
        _retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id.splash_screen_retry_button);

        _retryButton.addOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the last announced text lets the same failure message be announced
                // again if the retry also fails.
                _previousAccessibilityMessage = null;
            }
        });

        _hasPostConstructed = true;
    }

    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Needs postConstruct to have run, because _titleView is null until then.
     */
    public void setTitle(String title) {
        _titleView.setText(title);
    }
	
	/**
	 * Only stores the values. loadImage uses them on a later onLayout, and only if both are
	 * non-null and no image has been requested yet.
	 */
	public void setImageViewUrl(String parentPath, DynamicSizedImageHref dynamicUrl) {
        _parentPath = parentPath;
		_dynamicImageUrl = dynamicUrl;
	}
	public void setThrowable(Throwable t) {
	}
	
	/**
	 * Unhooks the old operation, resets the failure and pause state, hooks the new operation and
	 * runs the removed handler once. A null operation only detaches. It throws unless called on
	 * the main thread.
	 */
	public void setOperation(Operation operation, Map<OperationState, String> operationStateTextMap) {

        if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must set Operation from main thread.");
		}

        postConstruct();

        _operationStateTextMap = operationStateTextMap;

        _hasOperationFailed = false;
        _pausedOperations.clear();

		if (_operation != null) {
			// Child listeners are registered with this view as the key, so removal passes the same
			// key.
			if (_operation instanceof OperationList) {
				((OperationList) _operation).removeOperationChildItemListener(this);
			} else if (_operation instanceof OperationBucket) {
				((OperationBucket) _operation).removeOperationChildItemListener(this);
			}

            _operation.getRemovedSignal().remove(_operationRemovedHandler);
		}

        _operation = operation;

        if(_operation != null) {
            setProgressMessage(null, false);

            _progressWheel.setVisibility(VISIBLE);
            _retryButton.setVisibility(INVISIBLE);

            _imageView.setHightlightEnabled(false);

            if (_operation instanceof OperationList)
                ((OperationList)_operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            else if (_operation instanceof OperationBucket)
                ((OperationBucket)_operation).addOperationChildItemListener(this, _operationChildItemStateListener);

            _operation.getRemovedSignal().add(_operationRemovedHandler);
            // Running the handler by hand makes the view show the new operation's present state,
            // such as FAILED or COMPLETED, at once instead of on its removal.
            _operationRemovedHandler.onDispatch(_operation);
        }

        _progressWheel.setCallback(_progressCallback);

        _progressWheel.setOperation(_operation);
	}

    /**
     * Sets the text only when it differs from what is shown. It announces only when forced,
     * non-null and different from the last announced text. Example: the same failure text arriving
     * twice is set and announced once; a null message clears the text and is never announced.
     */
    private void setProgressMessage(String message, boolean forceAnnounceForAccessibility) {

        if(message == null || !message.equals(_operationProgressView.getText())) {

            _operationProgressView.setText(message);

            if(message != null && forceAnnounceForAccessibility &&
                    !message.equals(_previousAccessibilityMessage)) {
                _previousAccessibilityMessage = message;

                //Announce message for accessibility purposes
                _operationProgressView.announceForAccessibility(message);
            }
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Starts a hide animation and returns at once. The view becomes GONE only when the last
     * animator ends.
     */
    @SuppressLint("NewApi")
    public void animate(AnimationType type) {
        switch (type) {
            case FADE_AND_HIDE:
                // Fades this view's alpha from 1 to 0 in 150 ms and then sets it GONE. The alpha
                // stays at 0 afterwards, so showing the view again needs the alpha restored.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, ALPHA, 1, 0);
                objectAnimator.setDuration(150);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }
                });
                objectAnimator.start();

                break;
            case REVEAL_AND_HIDE:
                // The circular reveal needs API 21, and older devices fall back to the two-stage
                // fade. The radius is half the larger side, e.g. 960 for 1080 by 1920, and it
                // shrinks to 0 around the centre.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // get the initial radius for the clipping circle
                    int finalRadius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;

                    // create the animator for this view (the end radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, finalRadius, 0);

                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setVisibility(GONE);
                        }
                    });
                    anim.start();
                } else {
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }
                break;
            case TWO_STAGE_FADE_AND_HIDE:
                // The first stage fades only the children, from 1 to 0 in 150 ms. Its end starts
                // FADE_AND_HIDE, so the whole sequence lasts about 300 ms and leaves the children
                // at alpha 0.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
                valueAnimator.setDuration(150);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            child.setAlpha(alpha);
                        }
                    }
                });

                valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The children are already transparent, so this second stage fades the
                        // view itself and sets it GONE.
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                valueAnimator.start();
        }
    }

    /**
     * Gives every child MarginLayoutParams, which onLayout casts to when it reads the top and
     * bottom margins.
     */
    public ViewGroup.LayoutParams generateLayoutParams (AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The offered size is used whatever the spec mode, so under UNSPECIFIED the view takes the
        // spec's size, which may be 0.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        width = desiredWidth;
        height = desiredHeight;

        //Measure self
        setMeasuredDimension(width, height);

        //Measure Children
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v.getVisibility() != GONE) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                // MATCH_PARENT becomes AT_MOST the parent size, WRAP_CONTENT becomes UNSPECIFIED,
                // and a fixed size becomes EXACTLY that size. Example: in a 1080-wide view, a
                // MATCH_PARENT child gets AT_MOST 1080 and a 120-wide child gets EXACTLY 120.
                // Margins are not subtracted.
                v.measure(MeasureSpec.makeMeasureSpec((params.width == LayoutParams.MATCH_PARENT) ? desiredWidth : params.width,
                        (params.width == LayoutParams.MATCH_PARENT) ? MeasureSpec.AT_MOST : (params.width == LayoutParams.WRAP_CONTENT) ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((params.height == LayoutParams.MATCH_PARENT) ? desiredHeight : params.height,
                                (params.height == LayoutParams.MATCH_PARENT) ? MeasureSpec.AT_MOST : (params.height == LayoutParams.WRAP_CONTENT) ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY)
                );
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(!_hasPostConstructed) {
            postConstruct();
        }

        int left;
        int childHeight;
        int childWidth;
        int top;
        int bottom;
        int startIndex;
        final int parentHeight = getMeasuredHeight();
        final int parentWidth = getMeasuredWidth();

        //Layout progress wheel
        childWidth = _progressWheel.getMeasuredWidth();
        childHeight = _progressWheel.getMeasuredHeight();
        // The wheel, the image view and the retry button are each centred and overlap one another.
        // Example: a parent 1080 wide and a child 201 wide give 879 / 2 = 439 by integer division.
        left = Math.round((parentWidth - childWidth) / 2);
        top = Math.round((parentHeight - childHeight) / 2);  //Top offset
        bottom = top + childHeight;
        _progressWheel.layout(left, top, left + childWidth, bottom);

        //Layout image view
        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();
        left = Math.round((parentWidth - childWidth) / 2);
        int imageViewTop = Math.round((parentHeight - childHeight) / 2);  //Top offset
        _imageView.layout(left, imageViewTop, left + childWidth, imageViewTop + childHeight);

        //Layout retry button
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        left = Math.round((parentWidth - childWidth) / 2);
        int retryButtonTop = Math.round((parentHeight - childHeight) / 2);  //Top offset
        _retryButton.layout(left, retryButtonTop, left + childWidth, retryButtonTop + childHeight);

        // Children before the progress wheel are stacked upwards from its top
        startIndex = indexOfChild(_progressWheel) - 1;
        // Walks backwards, so the child nearest the wheel goes directly above it. If the wheel is
        // not a child, indexOfChild gives -1 and this loop does nothing.
        for (int i = startIndex; i >= 0; i--) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                left = Math.round((parentWidth - childWidth) / 2);

                // The bottom margin is folded into the child's height, which stretches its box.
                // Example: with the wheel top at 800, a child 60 tall with margin 10 spans 730 to
                // 800.
                childHeight += params.bottomMargin;
                top = top - childHeight;
                child.layout(left, top, left + childWidth, top + childHeight);
            }
        }

        // Children after the retry button are stacked downwards from the progress wheel's bottom
        startIndex = indexOfChild(_retryButton) + 1;
        for (int i = startIndex; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                left = Math.round((parentWidth - childWidth) / 2);

                // Example: with the bottom at 1000, a child 40 tall with topMargin 8 spans 1008 to
                // 1048, and the next child starts from 1048.
                child.layout(left, bottom + params.topMargin, left + childWidth, bottom + childHeight + params.topMargin);
                bottom += params.topMargin + childHeight;
            }
        }

		// Requested here because the URL is sized from the image view's laid-out width and height.
		loadImage();
	}

    /**
     * True only when all four hold: preview mode, an HTTP 404, a failed URL ending with the
     * configured publication href, and a current publication that is a shell.
     */
    private boolean isErrorFromNonExistingPreviewPublication(DistributionException distributionException) {
        return _settingsService.isPreview() &&
                distributionException.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND &&
                distributionException.getUrl().toString().endsWith(_settingsService.getPublicationHref()) &&
                MainApplication.getPublication().getCurrent().isShell();
    }

    public void showPreviewHintDialog() {
        Activity activity = (Activity)_context;
        //If the activity has been destroyed
        if(activity.isDestroyed())
            return;

        if(_previewHintDialog == null) {
            //Lazy-init and build dialog
            _previewHintDialog = new AlertDialog.Builder(_context)
                    .setTitle(R.string.alert_no_preview_content_found_title)
                    .setMessage(R.string.alert_no_preview_content_found)
                    .setPositiveButton(android.R.string.yes, null)
                    .create();
        }

        //Only one preview hint at a time
        if(!_previewHintDialog.isShowing()) {
            _previewHintDialog.show();
        }
    }

	private void loadImage() {
        // Returns without touching the loaded flag when either value is missing, so a later layout
        // can still load the image.
        if(_dynamicImageUrl == null || _parentPath == null) {
            return;
        }
        // The flag is set before the work runs, so a failed attempt, such as an IOException, is
        // never retried.
        if(_isImageLoaded.compareAndSet(false, true)) {
            _backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the background executor. The href is chosen for the image view's
                        // current size, scaled by the device image-size percentage, and then
                        // turned into a delivery URL under the parent path.
                        final String url = _settingsService.createDeliveryUrl(_parentPath, _dynamicImageUrl.getHrefForSize(_imageView.getWidth(), _imageView.getHeight(), _deviceUtils.getImageSizePercent()));
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s", _imageView.getWidth(), _imageView.getHeight(), url);
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", url);
                                if (url != null) {
                                    Activity activity = (Activity)_context;
                                    // Checked again because the activity may have been destroyed
                                    // while the background step ran.
                                    if(!activity.isDestroyed()) {
                                        // Ties the request to the activity, caches the source data
                                        // on disk, crops the image to fill the view and
                                        // cross-fades it in.
                                        Glide.with(activity)
                                                .load(url)
                                                .centerCrop()
                                                .crossFade()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(_imageView);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                    }
                }
            });
        }
	}
}
