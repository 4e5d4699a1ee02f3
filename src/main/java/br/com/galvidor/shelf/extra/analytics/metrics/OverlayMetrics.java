/*
 * Describes a rich-media overlay under "dps.rich.". It holds either an engagement kind alone, set
 * through the EngagementType constructor and the two shared constants, or an overlay's id and
 * type, plus the source URL for video. The page name of an overlay is its id, not "name".
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.articlemodel.ButtonOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.articlemodel.WebviewOverlay;
import br.com.galvidor.shelf.extra.articlemodel.parser.OverlayType;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

    /**
     * These two instances are shared by every caller, so calling setMetrics on one of them would
     * wipe its engagement entry for all users.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(OverlayMetrics.EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(OverlayMetrics.EngagementType.USER_INITIATED);

    public OverlayMetrics(EngagementType engagementType) {
        setData("engagement", engagementType);
    }

    public OverlayMetrics(Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {
        // Clearing also removes any engagement entry, since both kinds of data live in the same
        // map.
        clearMetrics();
        if (overlay != null) {
            setData("id", overlay.id);
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                setData("url", ((VideoOverlay) overlay).source);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                // An overlay of any other class keeps only its id, with no type.
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @Override
    public String getPageName() {
        // Returns the id only when it was stored as a String; otherwise null.
        Object pageName = getData("id");
        if (pageName instanceof String) {
            pageName = (String) pageName;
        } else {
            pageName = null;
        }
        return (String) pageName;
    }

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }


    public enum EngagementType {
        USER_INITIATED("userInitiated"),
        AUTO_PLAY("autoPlay");

        private final String _value;

        EngagementType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }
}
