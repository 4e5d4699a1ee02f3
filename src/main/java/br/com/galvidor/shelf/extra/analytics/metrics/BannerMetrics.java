/*
 * Fills banner metrics under "dps.ban." from either a static Banner or an HTML DynamicBanner,
 * reached directly or by unwrapping a CollectionElement's content. Both typed overloads clear the
 * map and then share the private name and title step. Static banners also record the tap action,
 * the link and false flags for video, HTML and autoplay.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {

    public void setMetrics(CollectionElement collectionElement) {
        // A null element, or content that is neither banner kind, only logs; unlike the typed
        // overloads this path does not clear, so earlier values stay.
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
        if (contentElement instanceof Banner) {
            setMetrics((Banner) contentElement);
        } else if (contentElement instanceof DynamicBanner) {
            setMetrics((DynamicBanner) contentElement);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Banner banner) {
        clearMetrics();
        if (banner != null) {
            // The cast selects the private ContentElement overload rather than calling this method
            // again.
            setMetrics((ContentElement)banner);
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
            setData("isVideo", Boolean.FALSE.toString());
            setData("isHTML", Boolean.FALSE.toString());
            setData("autoplay", Boolean.FALSE.toString());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    public void setMetrics(DynamicBanner banner) {
        clearMetrics();
        if (banner != null) {
            setMetrics((ContentElement)banner);
            // Dynamic banners set no tapAction, webLinkUrl or autoplay, and those keys are already
            // gone after the clear above.
            setData("isHTML", Boolean.TRUE.toString());
            setData("isVideo", Boolean.FALSE.toString());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    private void setMetrics(ContentElement contentElement){
        setData("name", contentElement.getName());
        setData("title", contentElement.getTitle());
    }
    @Override
    public String getPrefix() {
        return "dps.ban.";
    }
}
