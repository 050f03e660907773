// Stand-in for FreeWheel AdManager's ISlot (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

import java.util.List;

public interface ISlot {
    double getTotalDuration();

    List<IAdInstance> getAdInstances();

    void play();
}
