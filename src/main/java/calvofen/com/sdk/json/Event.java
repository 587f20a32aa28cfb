/*
 * JSON message with a single type field. Jackson builds it through the no-argument constructor and
 * setType.
 */
package calvofen.com.sdk.json;

public class Event {
    public static final String TAG = "Event";

    private String _type;

    public Event() {
    }

    public Event(String type) {
        _type = type;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }
}
