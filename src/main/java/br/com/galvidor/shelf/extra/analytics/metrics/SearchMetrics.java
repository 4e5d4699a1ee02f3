/*
 * Holds the current search term, result count and tapped position under "dps.search.", and names
 * the page after the term.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics {
    public SearchMetrics() {
        super();
    }
    public void setSearchTerm(String searchTerm) {
        setData("term", searchTerm);
    }

    public String getSearchTerm() {
        Object term = getData("term");
        return term != null ? term.toString() : null;
    }

    public void setSearchResultCount(int resultCount) {
        // Negative counts remove the entry, while zero is kept; the position follows the same
        // rule.
        if (resultCount < 0) {
            setData("resultCount", null);
        } else {
            setData("resultCount", resultCount);
        }
    }

    public void setSearchPosition(int position) {
        if (position < 0) {
            setData("position", null);
        } else {
            setData("position", position);
        }
    }

    public void resetSearchPosition() {
        setData("position", null);
    }

    public void resetSearchResultCount() {
        setData("resultCount", null);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    @Override
    public String getPrefix() {
        return "dps.search.";
    }

    @Override
    public String getPageName() {
        // For the term "cats" this gives "Search Collection for cats"; unlike the base class, it
        // does not read "name".
        return "Search Collection for " + getSearchTerm();
    }


}
