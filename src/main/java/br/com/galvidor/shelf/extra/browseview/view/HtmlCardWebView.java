/*
 * Configures a card-type web view that loads one dynamic content URI and fades its page in when
 * loading finishes. The constructor sets display flags, creates the lifecycle delegate, finishes
 * base initialization, then blocks visibility with a private token. onPageFinished starts a 300 ms
 * alpha animation, and the start of that animation lifts the token.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.view.View;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;
import br.com.galvidor.shelf.extra.webview.IDpsWebViewSetting;

import javax.inject.Inject;

public class HtmlCardWebView extends DpsAbstractWebView {

    //Set this object as a visibility blocker on the content's lifecycle delegate until the
    //fade-in animation of the loaded page starts
    private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    public HtmlCardWebView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri) {
        super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, contentContext, "HTMLCard", false);

        // The null check only runs after the superclass constructor has already run with the
        // contexts.
        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // The injected factory is read inside the constructor, so it must already be set by the
        // time this line runs.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);
        // Runs after the flags and the delegate are assigned, and before the blocker is added and
        // the view is read.
        postConstructInitialize();
        // Each instance has its own token object, so removing it lifts only this view's blocker.
        _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

        View view = _dpsCordovaWebView.getView();
        view.setContentDescription(contentContext.getDynamicContent().getTitle());
        // Pivot at the top-left corner, so any scaling of the view grows from that corner.
        view.setPivotX(0);
        view.setPivotY(0);
        // Color value 0 is fully transparent.
        view.setBackgroundColor(0);
    }

    @Override
    public void onPageFinished() {
        super.onPageFinished();

        View view = _dpsCordovaWebView.getView();
        // Alpha runs from 0 to 1, so the page starts invisible each time a page finishes, even if
        // it was already showing.
        ObjectAnimator firstSelectionFadeInAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1f);
        firstSelectionFadeInAnim.setDuration(300);
        firstSelectionFadeInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                //The page is being shown now, so lift the visibility blocker
                getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        firstSelectionFadeInAnim.start();
    }

}
