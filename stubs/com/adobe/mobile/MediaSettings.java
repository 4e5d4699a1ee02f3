// Stand-in for the analytics SDK's media tracking settings: a small replacement, no analytics service.
package com.adobe.mobile;

public class MediaSettings {

    public String name;
    public double length;
    public String playerName;
    public String playerID;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    @Override
    public String toString() {
        return name + " (" + length + " s, " + playerName + ")";
    }
}
