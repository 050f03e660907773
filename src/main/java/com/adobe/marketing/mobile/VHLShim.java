/*
 * Adapts generic media tracking events to a MediaHeartbeat tracker. track reads the event name,
 * parameter and metadata from EventData, decodes the parameter with VHLHelper and forwards the
 * matching call. The calls cover session, playback, ad, chapter, buffer, seek or error events.
 * Playhead and QoE updates are not forwarded but cached in fields. The heartbeat tracker reads
 * those fields back through the delegate methods, since the shim registers itself as its delegate.
 */
package com.adobe.marketing.mobile;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;

import java.util.Map;

class VHLShim implements MediaHeartbeat.MediaHeartbeatDelegate, MediaTrackerInterface {

    /**
     * Created once in the constructor with this shim as its delegate; every forwarded event goes
     * to it.
     */
    private MediaHeartbeat heartbeatTracker;
    /**
     * Latest QoE object from a qoeupdate; stays null until one decodes, and a failed decode keeps
     * the earlier value.
     */
    private MediaObject qosObject = null;
    /**
     * Latest playhead from a playheadupdate; reported as 0 until the first readable update
     * arrives.
     */
    private double playhead = 0;

    /**
     * Copies the channel from the media config onto config before building the tracker, so the
     * caller's config object is changed in place.
     */
    VHLShim(final String version, final Map<String, Variant> mediaConfig, final MediaHeartbeatConfig config) {
        String channel = null;

        if ((mediaConfig != null) && mediaConfig.containsKey("config.channel")) {
            channel = mediaConfig.get("config.channel").optString(null);
        }

        // A missing or empty channel leaves whatever channel config already had.
        if ((channel != null) && (!channel.equals("")))  {
            config.channel = channel;
        }

        heartbeatTracker = new MediaHeartbeat(this, config);
    }

    /**
     * Returns false only for null event data or a missing event.name; any other event returns true
     * even when nothing is sent, including an unrecognised name or an error without error.id.
     */
    @Override
    public boolean track(final EventData eventData) {
        if (eventData == null) {
            return false;
        }

        final String action = eventData.optString("event.name", null);

        if (action == null)  {
            return false;
        }

        final Variant actionData = eventData.optVariant("event.param", null);
        final Map<String, String> customData = eventData.optStringMap("event.metadata", null);

        // Playhead and QoE updates only refresh cached state; the heartbeat tracker pulls them
        // later through getCurrentPlaybackTime and getQoSObject.
        if (action.equals("playheadupdate")) {
            final double playhead = VHLHelper.deserializePlayhead(actionData);

            // -1 marks a playhead that could not be read
            if (playhead != -1) {
                this.playhead = playhead;
            }
        } else if (action.equals("qoeupdate")) {
            final MediaObject qosObject = VHLHelper.deserializeQoEObject(actionData);

            if (qosObject != null) {
                this.qosObject = qosObject;
            }
        } else if (action.equals("sessionstart")) {
            final MediaObject mediaObject = VHLHelper.deserializeMediaObject(actionData);
            // Session, ad and chapter starts pass the decoded object together with event.metadata;
            // ad break start passes its object without metadata, and the remaining events send
            // neither.
            heartbeatTracker.trackSessionStart(mediaObject, customData);
        } else if (action.equals("complete")) {
            heartbeatTracker.trackComplete();
        } else if (action.equals("sessionend")) {
            heartbeatTracker.trackSessionEnd();
        } else if (action.equals("play")) {
            heartbeatTracker.trackPlay();
        } else if (action.equals("pause")) {
            heartbeatTracker.trackPause();
        } else if (action.equals("bufferstart")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
        } else if (action.equals("buffercomplete")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
        } else if (action.equals("seekstart")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
        } else if (action.equals("seekcomplete")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
        } else if (action.equals("bitratechange")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.BitrateChange, null, null);
        } else if (action.equals("adbreakstart")) {
            final MediaObject adBreakObject = VHLHelper.deserializeAdBreakObject(actionData);
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.AdBreakStart, adBreakObject, null);
        } else if (action.equals("adbreakcomplete")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);
        } else if (action.equals("adstart")) {
            final MediaObject adObject = VHLHelper.deserializeAdObject(actionData);
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.AdStart, adObject, customData);
        } else if (action.equals("adskip")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.AdSkip, null, null);
        } else if (action.equals("adcomplete")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
        } else if (action.equals("chapterstart")) {
            final MediaObject chapterObject = VHLHelper.deserializeChapterObject(actionData);
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.ChapterStart, chapterObject, customData);
        } else if (action.equals("chapterskip")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.ChapterSkip, null, null);
        } else if (action.equals("chaptercomplete")) {
            heartbeatTracker.trackEvent(MediaHeartbeat.Event.ChapterComplete, null, null);
        } else if (action.equals("error")) {
            // The error parameter must decode to a string map holding error.id, otherwise the
            // event is dropped without a call.
            final Map<String, String> eventMap = (actionData != null) ? actionData.optStringMap(null) : null;

            if ((eventMap != null) && eventMap.containsKey("error.id")) {
                final String errorID = eventMap.get("error.id");
                heartbeatTracker.trackError(errorID);
            }
        }

        return true;
    }

    @Override
    public MediaObject getQoSObject() {
        return qosObject;
    }

    /**
     * Autoboxes the cached primitive, so this never returns null.
     */
    @Override
    public Double getCurrentPlaybackTime() {
        return playhead;
    }

}
