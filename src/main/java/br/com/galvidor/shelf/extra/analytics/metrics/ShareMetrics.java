/*
 * Holds only the share channel under "dps.share.", clearing the map first so a null or empty
 * channel leaves no entry.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

public class ShareMetrics extends AnalyticsMetrics {
    public void setMetrics(String channel) {
        clearMetrics();
        if (channel != null && !channel.isEmpty()) {
            setData("channel", channel);
        }
    }
    @Override
    public String getPrefix() {
        return "dps.share.";
    }
}
