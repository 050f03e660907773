// Stand-in for Adobe's video-heartbeat MediaHeartbeat: logs each call it gets and reports a session start through the mobile services.
package com.adobe.primetime.va.simple;

import android.util.Log;

import com.adobe.mobile.MobileServicesFactory;
import com.adobe.primetime.va.plugins.aa.IAdobeMobileServices;

import java.util.HashMap;
import java.util.Map;

public class MediaHeartbeat {
    private static final String TAG = "AdobeMediaHeartbeat";

    public enum MediaType {
        Video, Audio
    }

    public enum Event {
        BufferStart, BufferComplete, SeekStart, SeekComplete, BitrateChange, AdBreakStart, AdBreakComplete, AdStart,
        AdSkip, AdComplete, ChapterStart, ChapterSkip, ChapterComplete
    }

    public interface MediaHeartbeatDelegate {
        MediaObject getQoSObject();

        Double getCurrentPlaybackTime();
    }

    private final MediaHeartbeatDelegate delegate;
    private final MediaHeartbeatConfig config;

    public MediaHeartbeat(final MediaHeartbeatDelegate delegate, final MediaHeartbeatConfig config) {
        this.delegate = delegate;
        this.config = config;
        Log.d(TAG, "created: " + config);
    }

    public static MediaObject createMediaObject(final String name, final String mediaId, final Double length,
                                                final String streamType, final MediaType mediaType) {
        MediaObject media = new MediaObject();
        media.setValue("name", name);
        media.setValue("id", mediaId);
        media.setValue("length", length);
        media.setValue("streamType", streamType);
        media.setValue("mediaType", mediaType);
        return media;
    }

    public static MediaObject createAdBreakObject(final String name, final Long position, final Double startTime) {
        MediaObject adBreak = new MediaObject();
        adBreak.setValue("name", name);
        adBreak.setValue("position", position);
        adBreak.setValue("startTime", startTime);
        return adBreak;
    }

    public static MediaObject createAdObject(final String name, final String adId, final Long position, final Double length) {
        MediaObject ad = new MediaObject();
        ad.setValue("name", name);
        ad.setValue("id", adId);
        ad.setValue("position", position);
        ad.setValue("length", length);
        return ad;
    }

    public static MediaObject createChapterObject(final String name, final Long position, final Double length,
                                                  final Double startTime) {
        MediaObject chapter = new MediaObject();
        chapter.setValue("name", name);
        chapter.setValue("position", position);
        chapter.setValue("length", length);
        chapter.setValue("startTime", startTime);
        return chapter;
    }

    public static MediaObject createQoSObject(final Long bitrate, final Double startupTime, final Double fps,
                                              final Long droppedFrames) {
        MediaObject qos = new MediaObject();
        qos.setValue("bitrate", bitrate);
        qos.setValue("startupTime", startupTime);
        qos.setValue("fps", fps);
        qos.setValue("droppedFrames", droppedFrames);
        return qos;
    }

    /**
     * Unlike the real MediaHeartbeat, nothing here is sent to config.trackingServer. A session
     * start becomes a single mediaSessionStart action through the registered mobile services. It
     * is dropped when no services are set or the user has opted out.
     */
    public void trackSessionStart(final MediaObject mediaObject, final Map<String, String> contextData) {
        log("trackSessionStart", mediaObject, contextData);
        IAdobeMobileServices services = MobileServicesFactory.getMobileService();
        if (services == null || services.isOptedOut()) {
            Log.d(TAG, "session start not reported: " + (services == null ? "no mobile services" : "opted out"));
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        if (mediaObject != null) {
            for (Map.Entry<String, Object> value : mediaObject.values.entrySet()) {
                data.put("media." + value.getKey(), value.getValue());
            }
        }
        if (contextData != null) {
            data.putAll(contextData);
        }
        data.put("media.rsid", services.getReportSuiteIDs());
        data.put("media.mcid", services.getMarketingCloudVisitorID());
        data.put("media.channel", config.channel);
        services.trackAction("mediaSessionStart", data);
    }

    /**
     * Play, pause, complete, session end, error and events only write a log line here, with
     * whatever playhead and QoS object the delegate gives at that moment. The real MediaHeartbeat
     * reports playback to its heartbeat tracking server.
     */
    public void trackPlay() {
        log("trackPlay", null, null);
    }

    public void trackPause() {
        log("trackPause", null, null);
    }

    public void trackComplete() {
        log("trackComplete", null, null);
    }

    public void trackSessionEnd() {
        log("trackSessionEnd", null, null);
    }

    public void trackError(final String errorId) {
        log("trackError " + errorId, null, null);
    }

    public void trackEvent(final Event event, final MediaObject object, final Map<String, String> contextData) {
        log("trackEvent " + event, object, contextData);
    }

    private void log(final String call, final MediaObject object, final Map<String, String> contextData) {
        Log.d(TAG, call + (object != null ? " " + object : "") + (contextData != null ? " " + contextData : "")
                + " playhead=" + delegate.getCurrentPlaybackTime() + " qos=" + delegate.getQoSObject());
    }
}
