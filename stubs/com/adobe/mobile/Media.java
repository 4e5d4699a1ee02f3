// Stand-in for the analytics SDK's media tracking: a small replacement, no analytics service; calls go to the log.
package com.adobe.mobile;

public class Media {

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        settings.playerName = playerName;
        settings.playerID = playerID;
        return settings;
    }

    public static void open(MediaSettings settings, Object callback) {
        Config.log("media open " + settings);
    }

    public static void play(String name, double offset) {
        Config.log("media play " + name + " at " + offset);
    }

    public static void stop(String name, double offset) {
        Config.log("media stop " + name + " at " + offset);
    }

    public static void close(String name) {
        Config.log("media close " + name);
    }
}
