package br.com.galvidor.shelf.extra.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ArticleScrollPosition;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Navigation inside one collection context: moving the focus to an element (with a back stack of
 * the elements left), navto:// and goto:// links, and other links.
 * <p>
 * navto links name their target as {@code navto://collection/<name>[/article/<name>]},
 * {@code navto://article/<name>} or {@code navto://<article name>}, with an optional
 * {@code #anchor} for an article and an optional {@code ?openTo=browsePage|contentView} for a
 * collection; {@code navto://relative/current#<page>} moves the current article to a page. A
 * target among the context's elements gets the focus in place; any other opens a new fragment
 * that finds it in its collection (the named parent collection, or the top-level collection), and
 * failing that fetches it.
 * <p>
 * goto links move relative to the current element: {@code goto://back}, {@code goto://next} and
 * {@code goto://previous}.
 */
public class NavigationController {

    /**
     * Tells who changed a scroll position, and whether the view should animate to it.
     */
    public static class ScrollDescriptor {
        public final Object caller;
        public final boolean animate;

        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }
    }

    /**
     * The end of an article its position is set to.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    @Inject
    ReferralMetrics _referralMetrics;

    private final BackStackManager _backStackManager;
    private CollectionContext _collectionContext = null;

    public NavigationController(BackStackManager backStackManager) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    public void postConstruct(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    /**
     * Moves the focus to the element, remembering the element left on the back stack.
     */
    public void navTo(CollectionElement element, boolean animate) {
        CollectionElement current = _collectionContext.getCollectionElementInFocus();
        if (current == element) {
            return;
        }
        if (current != null) {
            _backStackManager.pushToBackStack(current, current.getScrollPosition());
        }
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "navTo %s (animate: %b)", DpsLog.getName(element.getContentElement()), animate);
        _collectionContext.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, animate), false);
    }

    public void clearBackStack() {
        _backStackManager.clear();
    }

    /**
     * Returns to the element the last navTo left, with its reading position.
     *
     * @return true if there was such an element, false if the back stack is empty
     */
    public boolean handleBackNavigation() {
        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        if (entry == null) {
            return false;
        }
        CollectionElement element = entry.getElement();
        if (entry.getArticlePosition() != null) {
            element.setScrollPosition(entry.getArticlePosition(), new ScrollDescriptor(this, false), true);
        }
        _collectionContext.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, true), false);
        return true;
    }

    /**
     * Puts the article's reading position at its first or its last page.
     */
    public void setArticlePosition(CollectionElement element, ArticleBoundary boundary) {
        // The largest offset is clamped by the content to its end.
        int pixelOffset = boundary == ArticleBoundary.FIRST ? 0 : Integer.MAX_VALUE;
        element.setScrollPosition(new ArticleScrollPosition(pixelOffset, 1f), new ScrollDescriptor(this, false), true);
    }

    public void handleNavToUri(Uri uri) {
        handleNavToUri(uri, null);
    }

    /**
     * @param sharedElement the card that was tapped, used for the transition; may be null
     */
    public void handleNavToUri(Uri uri, View sharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);
        List<String> segments = new ArrayList<String>();
        if (uri.getHost() != null) {
            segments.add(uri.getHost());
        }
        for (String segment : uri.getPathSegments()) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }

        if (segments.size() == 2 && "relative".equals(segments.get(0)) && "current".equals(segments.get(1))) {
            showPageOfCurrentArticle(uri.getFragment());
            return;
        }

        String openToValue = uri.isHierarchical() ? uri.getQueryParameter("openTo") : null;
        Collection.OpenTo openTo = openToValue == null ? null : Collection.OpenTo.parse(openToValue);

        LoadAt.Target parent = null;
        LoadAt.Target child = null;
        int index = 0;
        if (segments.size() >= 2 && "collection".equals(segments.get(0))) {
            parent = new LoadAt.CollectionTarget(segments.get(1), openTo);
            index = 2;
        }
        if (segments.size() >= index + 2 && "article".equals(segments.get(index))) {
            child = new LoadAt.ArticleTarget(segments.get(index + 1), uri.getFragment());
        } else if (index == 0 && segments.size() == 1) {
            child = new LoadAt.ArticleTarget(segments.get(0), uri.getFragment());
        }
        if (child == null) {
            child = parent;
            parent = null;
        }
        if (child == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported navto link: %s", uri);
            return;
        }

        _referralMetrics.setMetrics(_collectionContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.NAVTO);

        // A target among this context's own elements gets the focus in place.
        boolean parentIsContext = parent == null || parent.name.equals(_collectionContext.getCollection().getName());
        CollectionElement element = parentIsContext ? findElement(_collectionContext.getCollection(), child) : null;
        if (element != null) {
            if (opensToContentView(child, element)) {
                openFragment(new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, element.getId(), null, null, _collectionContext, null), sharedElement);
            } else {
                setNamedAnchor(child, element);
                navTo(element, true);
            }
            return;
        }

        // Otherwise a new fragment finds it in the parent collection, or in the top-level one.
        CollectionElement container = _collectionContext.getDrawerCollectionElement();
        if (parent != null) {
            container = parent.name.equals(_collectionContext.getDrawerCollection().getName())
                    ? container
                    : findElement(_collectionContext.getCollection(), parent);
            if (container == null) {
                container = findElement(_collectionContext.getDrawerCollection(), parent);
            }
        }
        LoadAt loadAt = container != null
                ? new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, container.getId(), parent, child, _collectionContext, null)
                : new LoadAt(LoadAt.Type.LOAD_VIA_GET_ENTITY, -1, parent, child, _collectionContext, null);
        openFragment(loadAt, sharedElement);
    }

    /**
     * Moves the article in focus to its page of the given index (from 0); a page it does not have
     * is ignored.
     */
    private void showPageOfCurrentArticle(String page) {
        CollectionElement element = _collectionContext.getCollectionElementInFocus();
        Article article = element != null && element.getContentElement() instanceof Article ? (Article) element.getContentElement() : null;
        if (article == null || page == null || !page.matches("[0-9]{1,9}") || Integer.parseInt(page) >= article.getTiles().size()) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "No page %s in the current article", page);
            return;
        }
        Rect bounds = article.getTiles().get(Integer.parseInt(page)).bounds;
        int offset = article.getLayoutPolicy() == LayoutType.HORIZONTAL ? bounds.left : bounds.top;
        element.setScrollPosition(new ArticleScrollPosition(offset, 1f), new ScrollDescriptor(this, true), true);
    }

    public void handleGoToUri(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);
        String command = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
        CollectionScrollPosition position = _collectionContext.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> elements = position.getViewableElements();
        int focusIndex = position.getFocusIndex();

        if ("back".equalsIgnoreCase(command)) {
            if (!handleBackNavigation()) {
                _collectionContext.getActivity().onBackPressed();
            }
        } else if ("next".equalsIgnoreCase(command) && elements != null && focusIndex + 1 < elements.size()) {
            navTo(elements.get(focusIndex + 1), true);
        } else if ("previous".equalsIgnoreCase(command) && elements != null && focusIndex > 0 && focusIndex - 1 < elements.size()) {
            navTo(elements.get(focusIndex - 1), true);
        } else {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported goto link: %s", uri);
        }
    }

    /**
     * Opens any other link, in the app or outside it.
     */
    public void handleUri(DynamicContentContext contentContext, Uri uri, boolean openInApp) {
        UriUtils.handleUri(contentContext == null ? null : contentContext.getDynamicContent(),
                contentContext == null ? null : contentContext.getSharedResources(), uri, openInApp);
    }

    private void openFragment(LoadAt loadAt, View sharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Opening %s", loadAt);
        _collectionContext.getActivity().navigateTo(loadAt, sharedElement);
    }

    /**
     * A collection target opens to its own elements when the link or the collection says so.
     */
    static boolean opensToContentView(LoadAt.Target target, CollectionElement element) {
        if (!(target instanceof LoadAt.CollectionTarget) || !(element.getContentElement() instanceof Collection)) {
            return false;
        }
        Collection.OpenTo openTo = ((LoadAt.CollectionTarget) target).openTo;
        if (openTo == null) {
            openTo = ((Collection) element.getContentElement()).getOpenTo();
        }
        return openTo == Collection.OpenTo.CONTENT_VIEW;
    }

    static void setNamedAnchor(LoadAt.Target target, CollectionElement element) {
        if (target instanceof LoadAt.ArticleTarget && ((LoadAt.ArticleTarget) target).fragment != null
                && element.getContentElement() instanceof DynamicContent) {
            ((DynamicContent<?>) element.getContentElement()).setNamedAnchor(((LoadAt.ArticleTarget) target).fragment);
        }
    }

    /**
     * Finds the loaded element of the collection that matches the target's name and type.
     */
    static CollectionElement findElement(Collection collection, LoadAt.Target target) {
        if (collection == null || target == null) {
            return null;
        }
        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
            for (CollectionElement element : new ArrayList<CollectionElement>(chunk.getViewableElements())) {
                ContentElement<?> content = element.getContentElement();
                boolean typeMatches = target.type == LoadAt.TargetType.ARTICLE ? content instanceof Article : content instanceof Collection;
                if (typeMatches && target.name.equals(content.getName())) {
                    return element;
                }
            }
        }
        return null;
    }
}
