// Stand-in for FreeWheel AdManager's IAdManager (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

public interface IAdManager {
    void setNetwork(int networkId);

    IAdContext newContext();
}
