// Stand-in for FreeWheel AdManager's IAdContext (an ad service, not rebuilt).
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

import tv.freewheel.ad.request.config.AdRequestConfiguration;

public interface IAdContext {
    void setActivity(Activity activity);

    void setActivityState(IConstants.ActivityState state);

    void registerVideoDisplayBase(FrameLayout videoDisplayBase);

    void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds);

    List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass);

    ISlot getSlotByCustomId(String customId);

    void addEventListener(String eventName, IEventListener listener);

    void setVideoState(IConstants.VideoState videoState);

    IConstants getConstants();

    void dispose();
}
