// Stand-in for FreeWheel AdManager's ICTSAdContext (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

public interface ICTSAdContext extends IAdContext {
    void setDelegate(ICTSDelegate delegate);
}
