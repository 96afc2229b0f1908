package com.almedex.fads;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the config's "filter_events": the events that are not to be logged.
 */
class FAdsEventProcced {

    private static Set<String> filteredEvents = new HashSet<>();

    static void formParams(JSONArray filterEvents) {
        Set<String> events = new HashSet<>();
        for (int i = 0; i < filterEvents.length(); i++) {
            events.add(filterEvents.optString(i));
        }
        filteredEvents = events;
    }

    /**
     * False for a listed event, true otherwise. writeToLog names the caller's log.
     */
    static boolean filterEvent(String event, String writeToLog) {
        boolean shouldLog = !filteredEvents.contains(event);
        FAdsUtils.writeLogs(writeToLog + ": event " + event + (shouldLog ? " logged" : " filtered"));
        return shouldLog;
    }
}
