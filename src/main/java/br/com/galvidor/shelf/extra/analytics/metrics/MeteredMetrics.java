/*
 * Marks one metered item as consumed at construction and can add a dwell time, both under
 * "dps.metered.".
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {
    public MeteredMetrics() {
        setData("consumed", 1);
    }

    public void setDwellTime(double dwellTime) {
        setData("dwellTime", dwellTime);
    }

    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
