/*
 * Parses JSON text into an Event with one shared Jackson mapper. It gives null instead of throwing
 * when the text is not an event.
 */
package calvofen.com.sdk.factories;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import calvofen.com.sdk.json.Event;

public class EventsFactory {
    private static final String TAG = "EventsFactory";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return the event in the message, or null when the message holds none
     */
    public static Event decode(String message) {
        try {
            // Plain text like hello fails to parse and gives null. An object with fields other
            // than type also fails, since the mapper keeps Jackson's default on unknown
            // properties.
            return MAPPER.readValue(message, Event.class);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "not an event: " + message, e);
            return null;
        }
    }
}
