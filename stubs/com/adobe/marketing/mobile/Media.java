// Stand-in for the Adobe Media extension's public API: media objects and trackers backed by the project's provider classes.
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Locale;

public final class Media {
    public enum MediaType {
        Video, Audio
    }

    /**
     * Lacks the chapter, ad skip and bitrate change events that the extension's Media.Event also
     * defines.
     */
    public enum Event {
        AdBreakStart, AdBreakComplete, AdStart, AdComplete, BufferStart, BufferComplete, SeekStart, SeekComplete;

        /** The event name the media trackers read ("adbreakstart", ...). */
        String eventName() {
            return name().toLowerCase(Locale.US);
        }
    }

    private Media() {
    }

    /** Calls back at once with a tracker; its calls reach the provider that MediaExtension picks. */
    public static void createTracker(final AdobeCallback<MediaTracker> callback) {
        callback.call(MediaExtension.createTracker(new HashMap<String, Variant>()));
    }

    public static HashMap<String, Object> createMediaObject(final String name, final String mediaId, final double length,
                                                            final String streamType, final MediaType mediaType) {
        HashMap<String, Object> media = new HashMap<String, Object>();
        media.put(MediaInfo.NAME, name);
        media.put(MediaInfo.ID, mediaId);
        media.put(MediaInfo.LENGTH, length);
        media.put(MediaInfo.STREAM_TYPE, streamType);
        media.put(MediaInfo.MEDIA_TYPE, mediaType == MediaType.Audio ? "audio" : "video");
        return media;
    }

    public static HashMap<String, Object> createAdBreakObject(final String name, final long position, final double startTime) {
        HashMap<String, Object> adBreak = new HashMap<String, Object>();
        adBreak.put(AdBreakInfo.NAME, name);
        adBreak.put(AdBreakInfo.POSITION, position);
        adBreak.put(AdBreakInfo.START_TIME, startTime);
        return adBreak;
    }

    public static HashMap<String, Object> createAdObject(final String name, final String adId, final long position,
                                                         final double length) {
        HashMap<String, Object> ad = new HashMap<String, Object>();
        ad.put(AdInfo.NAME, name);
        ad.put(AdInfo.ID, adId);
        ad.put(AdInfo.POSITION, position);
        ad.put(AdInfo.LENGTH, length);
        return ad;
    }

    public static HashMap<String, Object> createQoEObject(final long bitrate, final double startupTime, final double fps,
                                                          final long droppedFrames) {
        HashMap<String, Object> qoe = new HashMap<String, Object>();
        qoe.put(QoEInfo.BITRATE, bitrate);
        qoe.put(QoEInfo.STARTUP_TIME, startupTime);
        qoe.put(QoEInfo.FPS, fps);
        qoe.put(QoEInfo.DROPPED_FRAMES, droppedFrames);
        return qoe;
    }
}
