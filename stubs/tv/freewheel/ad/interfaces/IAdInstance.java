// Stand-in for FreeWheel AdManager's IAdInstance (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

public interface IAdInstance {
    double getDuration();

    double getPlayheadTime();
}
