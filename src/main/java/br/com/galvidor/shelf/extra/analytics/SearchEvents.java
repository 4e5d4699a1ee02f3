package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.CollectionMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.SearchMetrics;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to track metrics for search actions.  This includes tracking search execution and
 * results view.
 */
@Singleton
public class SearchEvents {
    @Inject ReferralMetrics _referralMetrics;
    @Inject AnalyticsTracker _tracker;
    /**
     * Last search term sent, used to mark the next search as a refinement of it; null after
     * clearSearchMetrics.
     */
    private String _cachedSearchTerm = null;
    /**
     * Compared by reference so the same results element is reported once until
     * resetCachedContentElement clears it.
     */
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    /**
     * Creates an instance of {@link SearchEvents}.
     */
    @Inject public SearchEvents() {
    }

    /**
     * Tracks a search execution state.  This is called when a user executes a search.
     *
     * @param collection the collection
     */
    public void trackSearchExecution(CollectionElement collection) {
        // Position and count reset first so a new search never reports figures left over from the
        // previous results.
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics collectionMetrics = new CollectionMetrics(collection);

        // A non-empty earlier term means this search refines it, so the old term goes into both
        // the collection and search payloads.
        if (!Strings.isNullOrEmpty(_cachedSearchTerm)) {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }
        // Caches the new term only after the refining data is set, so "refining" holds the
        // previous term, not this one.
        _cachedSearchTerm = _searchMetrics.getSearchTerm();
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());

        _tracker.trackAction(
                "SearchExecution",
                _searchMetrics.getMapForObject(), collectionMetrics.getMapForObject());
    }

    /**
     * Tracks a search view state.  This is invoked when a user is viewing a list of search results.
     *
     * @param collection        the collection
     * @param searchResultCount the number of search results
     */
    public void trackSearchViewResults(CollectionElement collection, int searchResultCount) {
        // Non-search collections and repeat calls for the same element send nothing.
        if (collection.getCollection().isSearch() && _cachedContentElement != collection) {
            // A term changed since the last execution is recorded as refining before the cache
            // moves on to it.
            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm())) {
                _searchMetrics.setData("refining", _cachedSearchTerm);
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }
            _cachedContentElement = collection;
            _searchMetrics.setSearchResultCount(searchResultCount);
            _searchMetrics.resetSearchPosition();

            _tracker.trackState(
                    "SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
        }
    }

    /**
     * This method tracks the state of viewing search results when there are 0 results.  This is
     * invoked when a user attempts to view a search result list but there are no results to view.
     */
    public void trackEmptySearchViewResults() {

        // Unlike trackSearchViewResults, this has no collection or duplicate check, so every call
        // sends an event.
        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount(0);

        _tracker.trackState(
                "SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
    }

    /**
     * Sets the search term used as part of the metrics payload.
     *
     * @param queryText The current search term the user typed into the search query view.
     */
    public void setSearchTerm(String queryText) {
        // Null or empty text is ignored, so the previous term stays in place.
        if (!Strings.isNullOrEmpty(queryText)) {
            _searchMetrics.setSearchTerm(queryText);
        }
    }

    /**
     * Gets the current tracked search term.
     *
     * @return The current tracked search term.
     */
    public String getSearchTerm() {
        return _searchMetrics.getSearchTerm();
    }

    /**
     * Resets the cached element to null.
     */
    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }

    /**
     * Clears out all of the search metrics.
     */
    public void clearSearchMetrics() {
        // Clearing the cached term too means the next search is not marked as refining.
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }
}
