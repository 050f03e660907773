// Stand-in for FreeWheel AdManager's IEvent (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

public interface IEvent {
    String getType();

    HashMap<String, Object> getData();
}
