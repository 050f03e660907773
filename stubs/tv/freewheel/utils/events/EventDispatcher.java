// Stand-in for FreeWheel AdManager's event dispatching, shared by the ad context and the URL loader.
package tv.freewheel.utils.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;

public class EventDispatcher {
    private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();

    public synchronized void addEventListener(String eventName, IEventListener listener) {
        List<IEventListener> list = listeners.get(eventName);
        if (list == null) {
            list = new ArrayList<IEventListener>();
            listeners.put(eventName, list);
        }
        list.add(listener);
    }

    protected synchronized void removeAllListeners() {
        listeners.clear();
    }

    /** Runs the listeners of the event's name, in the order they were added, on the calling thread. */
    public void dispatchEvent(IEvent event) {
        List<IEventListener> list;
        synchronized (this) {
            list = listeners.containsKey(event.getType())
                    ? new ArrayList<IEventListener>(listeners.get(event.getType())) : new ArrayList<IEventListener>();
        }
        for (IEventListener listener : list) {
            listener.run(event);
        }
    }
}
