package br.com.galvidor.shelf.extra.analytics;

import android.app.Activity;
import android.content.Context;

import br.com.galvidor.shelf.extra.model.enums.Orientation;

import java.util.Map;

/**
 *  This is the base class for an analytics event. Each event has a
 *  {@link EventType}.
 */
public class AnalyticsEvent {

    /**
     * SETUP, SET_PRIVACY and SET_PUSH_IDENTIFIER carry their data in configValue or pushIdentifier
     * rather than in eventData.
     */
    enum EventType {
        SETUP, ACTION, STATE, APP_LAUNCH, APP_RESUME, APP_PAUSE, MEDIA, SET_PRIVACY, SET_PUSH_IDENTIFIER
    }

    public EventType type;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    public boolean configValue;
    public Context context;
    public Activity activity;
    public String pushIdentifier;

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }
    /**
     * Nothing is added when eventData is null, so events built with only a type simply get no
     * network entry.
     */
    public void addNetwork(boolean isConnected) {
        if (this.eventData != null) {
            eventData.put("dps.app.network", isConnected ? "Online" : "Offline");
        }
    }
    public void addOrientation(Orientation orientation) {
        if (this.eventData != null) {
            // Unlike the network flag, a null orientation throws when eventData is present.
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    public AnalyticsEvent(EventType eventType) {
        this.type = eventType;
    }

    /**
     *  Returns the {@link AnalyticsEvent.EventType} of the event.
     *
     * @return the event type.
     */
    public EventType getEventType() { return this.type;}

    /**
     *  Gets the name of the event.
     *
     * @return the name of the event.
     */
    public String getEventName() { return this.eventName; }


    /**
     * When no page name is set, the event name is returned instead.
     */
    public String getPageName() { return this.pageName != null ? this.pageName : this.eventName; }
    /**
     * Gets any metadata associated with the event
     *
     * @return the event metadata.
     */
    public Map<String, Object> getEventData() { return this.eventData; }
    public boolean getEventConfigValue() {return this.configValue;}

    public Context getContextForAnalytics() {return this.context;}

    public Activity getActivityForAnalytics() { return this.activity;}
}
