/*
 * Bus event naming an ads event with extra string parameters; the map is stored by reference, not
 * copied.
 */
package com.brirator.core.event;

import java.util.Map;

public class AdsEventsEvent {

    private final String eventName;
    private final Map<String, String> extendParams;

    public AdsEventsEvent(String eventName, Map<String, String> extendParams) {
        this.eventName = eventName;
        this.extendParams = extendParams;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getExtendParams() {
        return extendParams;
    }
}
