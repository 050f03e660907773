// Stand-in for FreeWheel AdManager's Event: a named event with its data.
package tv.freewheel.utils.events;

import java.util.HashMap;

import tv.freewheel.ad.interfaces.IEvent;

public class Event implements IEvent {
    private final String type;
    private final HashMap<String, Object> data;

    public Event(String type) {
        this(type, new HashMap<String, Object>());
    }

    public Event(String type, HashMap<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public HashMap<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return type + " " + data;
    }
}
