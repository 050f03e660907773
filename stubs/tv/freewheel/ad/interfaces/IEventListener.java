// Stand-in for FreeWheel AdManager's IEventListener (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

public interface IEventListener {
    void run(IEvent event);
}
