// Stand-in for FreeWheel AdManager's temporal Slot: play() runs its ads for their durations on the main looper and sends the slot events.
package tv.freewheel.ad.slot;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tv.freewheel.ad.AdContext;
import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.utils.events.Event;

/** Its ads play one after another, each ad's playhead advancing with the clock; content pause/resume requests go around the slot. */
public class Slot implements ISlot {
    public final IConstants.TimePositionClass timePositionClass;
    private final AdContext context;
    private final String customId;
    private final double timePosition;
    private final List<AdInstance> ads = new ArrayList<AdInstance>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int current;
    private boolean playing;
    private boolean paused;

    private final Runnable adEnded = new Runnable() {
        @Override
        public void run() {
            ads.get(current).pause();
            current++;
            playCurrentAd();
        }
    };

    public Slot(AdContext context, String customId, IConstants.TimePositionClass timePositionClass, double timePosition,
                double[] adDurations) {
        this.context = context;
        this.customId = customId;
        this.timePositionClass = timePositionClass;
        this.timePosition = timePosition;
        for (double duration : adDurations) {
            ads.add(new AdInstance(duration));
        }
    }

    public String getCustomId() {
        return customId;
    }

    public double getTimePosition() {
        return timePosition;
    }

    /** Temporal video slots hold linear ads. */
    public boolean isLinear() {
        return true;
    }

    @Override
    public double getTotalDuration() {
        double total = 0;
        for (AdInstance ad : ads) {
            total += ad.duration;
        }
        return total;
    }

    @Override
    public List<IAdInstance> getAdInstances() {
        return Collections.<IAdInstance>unmodifiableList(ads);
    }

    @Override
    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        paused = false;
        for (AdInstance ad : ads) {
            ad.playhead = 0;
        }
        current = 0;
        dispatch(context.getConstants().EVENT_REQUEST_CONTENT_VIDEO_PAUSE());
        dispatch(context.getConstants().EVENT_SLOT_STARTED());
        playCurrentAd();
    }

    public void pause() {
        if (playing && !paused) {
            paused = true;
            handler.removeCallbacks(adEnded);
            ads.get(current).pause();
        }
    }

    public void resume() {
        if (playing && paused) {
            paused = false;
            playCurrentAd();
        }
    }

    /** Ends the slot where it is. */
    public void stop() {
        if (playing) {
            handler.removeCallbacks(adEnded);
            if (current < ads.size()) {
                ads.get(current).pause();
            }
            end();
        }
    }

    private void playCurrentAd() {
        if (current >= ads.size()) {
            end();
            return;
        }
        AdInstance ad = ads.get(current);
        ad.startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(adEnded, (long) Math.ceil((ad.duration - ad.playhead) * 1000));
    }

    private void end() {
        playing = false;
        dispatch(context.getConstants().EVENT_SLOT_ENDED());
        dispatch(context.getConstants().EVENT_REQUEST_CONTENT_VIDEO_RESUME());
    }

    private void dispatch(String eventName) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(context.getConstants().INFO_KEY_SLOT_CUSTOM_ID(), customId);
        context.dispatchEvent(new Event(eventName, data));
    }

    @Override
    public String toString() {
        return "Slot " + customId + " (" + timePositionClass + " at " + timePosition + ", " + ads.size() + " ads)";
    }

    /** One ad of the slot; its playhead runs while it plays. */
    static final class AdInstance implements IAdInstance {
        final double duration;
        double playhead;
        long startedAt = -1;

        AdInstance(double duration) {
            this.duration = duration;
        }

        void pause() {
            playhead = getPlayheadTime();
            startedAt = -1;
        }

        @Override
        public double getDuration() {
            return duration;
        }

        @Override
        public double getPlayheadTime() {
            double running = startedAt < 0 ? 0 : (SystemClock.uptimeMillis() - startedAt) / 1000.0;
            return Math.min(duration, playhead + running);
        }
    }
}
