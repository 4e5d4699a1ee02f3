/*
 * Base for the metrics holders: each subclass supplies a key prefix, and getData and setData
 * prepend it to every key in one concurrent map, which getMapForObject hands out directly.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {
    protected Map<String, Object> _metrics;

    public AnalyticsMetrics(){
        _metrics = new ConcurrentHashMap<>();
    }
    public Object getData(String name) {
        return _metrics.get(getPrefix() + name);
    }

    public void setData(String name, Object value) {
        // A null value, or a String that is blank after trimming, removes the key instead of
        // storing it; for example "  " as "title" under "dps.article." deletes
        // "dps.article.title".
        if (value != null && (!(value instanceof String) || !((String) value).trim().isEmpty())) {
            _metrics.put(getPrefix() + name, value);
        } else {
            _metrics.remove(getPrefix() + name);
        }
    }

    protected void clearMetrics() {
        _metrics.clear();
    }

    public Map<String, Object> getMapForObject() {
        return _metrics;
    }

    public abstract String getPrefix();

    /**
     * Returns the stored name only when it is a String; an enum or number stored under "name"
     * gives null.
     */
    public String getPageName() {
        Object pageName = getData("name");
        if (pageName instanceof String) {
            pageName = (String) pageName;
        } else {
            pageName = null;
        }
        return (String) pageName;
    }
}
