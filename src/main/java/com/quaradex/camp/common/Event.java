/*
 * Defines a family of player event objects and a registry that routes them to listeners. Each
 * event gets a fixed Type from its subclass constructor, plus a position, a wall-clock creation
 * timestamp and optional shared metrics set through chained setters. EventRegistry maps each Type
 * to a list of listeners. Publishing looks up the list for the event's type and passes each
 * listener to the event's own publish method. That method calls the generic onEvent callback
 * through the base class, then the callback specific to the subclass, so every delivery reaches
 * two listener methods in that order.
 */
package com.quaradex.camp.common;

import com.velbelix.exoplayer.FrameDropAlgorithmState;
import com.quaradex.camp.common.ads2.CampAdEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base holding the fields shared by all events; subclasses fix the Type and add their own
 * payload. The shared metric fields stay zero, false or null until a setter is called.
 */
public abstract class Event {

    /**
     * Event type, used to categorize all grouped events from low-level player component to application players
     *
     */
    public enum Type {
        /**
         * Type is the key EventRegistry uses to pick listeners, so an event reaches only listeners
         * registered for the Type its constructor passed to super. Type.values() is also the set
         * used when add gets no types, so a new constant added here is covered at once by such
         * catch-all registrations.
         */
        LOG, VIDEO_SIZE_CHANGED, BANDWIDTH_METER_CHANGED, BUFFERING, PLAY_RATE_CHANGED, BIT_RATE_CHANGED,
        VIDEO_INITIALIZING, VIDEO_INITIALIZED, VIDEO_OPENED, VIDEO_STARTED, VIDEO_STOPPED,
        POSITION_CHANGED, END_OF_CONTENT, PLAYER_ERROR, NON_FATAL_PLAYER_ERROR, SEEK_STARTED, LOAD_COMPLETED, SEEK_COMPLETED,
        AD_EVENT, PLAY_STREAM, TIMED_META_DATA, LOAD_INFO, DRM_SESSION_MANAGER_ERROR, FRAME_DROP, FRAME_DROP_DOWNSHIFT,
        FRAME_DROP_L3_SECURITY, DRM_SESSION_ESTABLISHED, HARDWARE_DECODER_FAILED_TO_INIT, MANIFEST_PROCESSING_ERROR
    }

    /**
     * Both are set once in the constructor and have no setters, so position and timestamp stay
     * fixed for the life of the event.
     */
    private long timestampUtcMsec, positionMsec;
    /**
     * No setter exists and getType is final, so an event always reports the Type given to its
     * constructor and a subclass cannot override it.
     */
    private Type type;
    /**
     * The fields from here down have chained setters. The only constructor in this file that sets
     * one is EventPlayRateChanged, which sets playRate. Readers get 0, 0.0, false or null wherever
     * a producer left a field unset.
     */
    private long bitRate;
    private long bufferStartPositionMsec, bufferEndPositionMsec;
    private float playRate;
    private boolean buffering;
    private long droppedFrameCount;
    private long contentPlayedMsec;
    /**
     * The only object-valued shared field; it is null until set, and string concatenation then
     * prints "null" in toString.
     */
    private CampInterval seekableInterval;
    private long totalBufferingTimeMsec;

    public final Type getType() {
        return type;
    }

    public long getTotalBufferingTimeMsec() {
        return totalBufferingTimeMsec;
    }

    /**
     * Like every base setter, this returns this typed as Event, so a chain started on a subclass
     * instance ends with the Event type. Call subclass getters before chaining, or cast
     * afterwards.
     */
    public Event setTotalBufferingTimeMsec(long totalBufferingTimeMsec) {
        this.totalBufferingTimeMsec = totalBufferingTimeMsec;
        return this;
    }

    /**
     * The timestamp comes from System.currentTimeMillis at construction, so it records when the
     * object was built, not when the registry delivered it. Because it is wall-clock time, it
     * moves if the device clock is changed.
     */
    protected Event(Type type, long positionMsec) {
        this.type = type;
        this.positionMsec = positionMsec;
        this.timestampUtcMsec = System.currentTimeMillis();
    }

    public long getTimestampUtcMsec() {
        return timestampUtcMsec;
    }

    public long getPositionMsec() {
        return positionMsec;
    }

    /**
     * Gets the current bit rate of the stream being played (if any)
     *
     * @return bit rate
     */
    public long getBitRate() {
        return bitRate;
    }

    /**
     * This base bitRate is separate from EventBitRateChange's newBitRate; that class's constructor
     * does not copy its value here.
     */
    public Event setBitRate(long bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    /**
     * Get the playback rate set in player
     *
     * @return play rate
     */
    public float getPlayRate() {
        return playRate;
    }

    public Event setPlayRate(float playRate) {
        this.playRate = playRate;
        return this;
    }

    /**
     * For buffering type events indicates the buffer end position
     *
     * @return parent long buffer end position in msec
     */
    public long getBufferEndPositionMsec() {
        return bufferEndPositionMsec;
    }

    /**
     * The start and end buffer positions are set independently, and nothing checks that start is
     * at most end.
     */
    public Event setBufferEndPositionMsec(long bufferEndPositionMsec) {
        this.bufferEndPositionMsec = bufferEndPositionMsec;
        return this;
    }

    /**
     * For buffering type events indicates the buffer start position
     *
     * @return parent long buffer start position in msec
     */
    public long getBufferStartPositionMsec() {
        return bufferStartPositionMsec;
    }

    public Event setBufferStartPositionMsec(long bufferStartPositionMsec) {
        this.bufferStartPositionMsec = bufferStartPositionMsec;
        return this;
    }

    /**
     * Indicates whether the player is currently in buffering state
     *
     * @return is currently buffering
     */
    public boolean isBuffering() {
        return buffering;
    }

    /**
     * This flag is independent of the event's Type, so a non-BUFFERING event can still carry
     * buffering true if a producer sets it.
     */
    public Event setBuffering(boolean buffering) {
        this.buffering = buffering;
        return this;
    }

    public long getDroppedFrameCount() {
        return droppedFrameCount;
    }

    public Event setDroppedFrameCount(long droppedFrameCount) {
        this.droppedFrameCount = droppedFrameCount;
        return this;
    }

    public long getContentPlayedMsec() {
        return contentPlayedMsec;
    }

    public Event setContentPlayedMsec(long contentPlayedMsec) {
        this.contentPlayedMsec = contentPlayedMsec;
        return this;
    }

    public CampInterval getSeekableInterval() {
        return seekableInterval;
    }

    public Event setSeekableInterval(CampInterval seekableInterval) {
        this.seekableInterval = seekableInterval;
        return this;
    }

    @Override
    public String toString() {
        // Includes every base field. The subclasses that override toString put their own fields
        // before or around this string, except EventFrameDrops, which leaves it out.
        return "Event{" +
                "bitRate=" + bitRate +
                ", timestampUtcMsec=" + timestampUtcMsec +
                ", positionMsec=" + positionMsec +
                ", type=" + type +
                ", playRate=" + playRate +
                ", bufferStartPositionMsec=" + bufferStartPositionMsec +
                ", bufferEndPositionMsec=" + bufferEndPositionMsec +
                ", buffering=" + buffering +
                ", droppedFrameCount=" + droppedFrameCount +
                ", contentPlayedMsec=" + contentPlayedMsec +
                ", seekableInterval=" + seekableInterval +
                ", totalBufferingTimeMsec=" + totalBufferingTimeMsec +
                '}';
    }

    /**
     * Publish logic for common event once for any/all listeners.  Each class should
     * implement the publish using the proper onEvent method for the class publish.
     *
     * @param listener general listener interface to be called by publisher of event in given class below
     */
    public void publish(AbstractCampListener listener) {
        // The base step of the double dispatch. Every subclass override calls this first, so each
        // listener sees onEvent before the specific callback.
        listener.onEvent(this);
    }

    /**
     * Event for buffering state changes
     */
    public static class EventBuffering extends Event {

        /**
         * Buffering sub-kind from the listener's own enum; it is separate from the base Type,
         * which is always BUFFERING for this class.
         */
        private AbstractCampListener.BufferingEventType mType;
        private long durationMsec;

        /**
         * Arguments are position, then buffering kind, then duration; all are stored exactly as
         * passed, with no checks.
         */
        public EventBuffering(long positionMsec, AbstractCampListener.BufferingEventType type, long durationMsec) {
            super(Type.BUFFERING, positionMsec);
            this.mType = type; this.durationMsec = durationMsec;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            // Calling super first gives each listener onEvent, then onBuffering. Swapping these
            // two lines would reverse the order listeners observe.
            super.publish(listener);
            listener.onBuffering(this);
        }

        public AbstractCampListener.BufferingEventType getBufferingEventType() { return mType; }
        public long getDurationMsec() { return durationMsec; }

        @Override
        public String toString() {
            return "EventBuffering{" +
                    "super=" + super.toString() +
                    ", mType=" + mType +
                    ", durationMsec=" + durationMsec +
                    '}';
        }
    }

    public static class EventVideoSizeChanged extends Event {

        /**
         * Width and height are stored as the floats passed in, with no rounding or validation.
         */
        private float mWidth, mHeight;

        public EventVideoSizeChanged(long positionMsec, float width, float height) {
            super(Type.VIDEO_SIZE_CHANGED, positionMsec); mWidth = width; mHeight = height;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onVideoSizeChanged(this);
        }

        public float getWidth() { return mWidth; }
        public float getHeight() { return mHeight; }

        @Override
        public String toString() {
            return "EventVideoSizeChanged{" +
                    "super=" + super.toString() +
                    ", mHeight=" + mHeight +
                    ", mWidth=" + mWidth +
                    '}';
        }
    }

    public static class EventBandwidthMeterUpdate extends Event {

        private int elapsedMs;
        private long bitrateEstimate, bytesTransferred;

        /**
         * The position is fixed at 0. The parameters run elapsed, bytes, estimate, which differs
         * from the field declaration order, so callers must follow the parameter list. Example:
         * new EventBandwidthMeterUpdate(500, 125000, 2000000) gives getElapsedMs 500,
         * getBytesTransferred 125000 and getBitrateEstimate 2000000.
         */
        public EventBandwidthMeterUpdate(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
            super(Type.BANDWIDTH_METER_CHANGED, 0);
            this.elapsedMs = elapsedMs;
            this.bitrateEstimate = bitrateEstimate;
            this.bytesTransferred = bytesTransferred;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onBandwidthMeterUpdate(this);
        }

        public int getElapsedMs() { return elapsedMs; }
        public long getBytesTransferred() { return bytesTransferred; }
        public long getBitrateEstimate() { return bitrateEstimate; }
    }

    public static class EventLoadCompleted extends Event {

        private long bufferedDuration, segmentLoadDuration;
        private String segmentUri;

        /**
         * Parameters run position, buffered duration, segment URI, load duration; the URI is
         * stored as given and may be null.
         */
        public EventLoadCompleted(long positionMsec, long bufferedDuration, String segmentUri, long segmentLoadDuration) {
            super(Type.LOAD_COMPLETED, positionMsec);
            this.bufferedDuration = bufferedDuration;
            this.segmentUri = segmentUri;
            this.segmentLoadDuration = segmentLoadDuration;
        }

        public long getBufferedDuration() { return bufferedDuration; }
        public String getSegmentUri() { return segmentUri; }
        public long getSegmentLoadDuration() { return  segmentLoadDuration; }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onLoadCompleted(this);
        }
    }

    public static class EventVideoOpened extends Event {

        private long durationMsec;

        /**
         * The base position and the duration are stored separately, so a listener receives both
         * values from one event.
         */
        public EventVideoOpened(long positionMsec, long durationMsec) {
            super(Type.VIDEO_OPENED, positionMsec);
            this.durationMsec = durationMsec;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onVideoOpened(this);
        }

        public long getDurationMsec() { return durationMsec; }

        @Override
        public String toString() {
            return "EventVideoOpened{" +
                    "durationMsec=" + durationMsec +
                    "} " + super.toString();
        }
    }

    /**
     * Event class used when a player/component error occurs that is NON-fatal
     */
    public static class EventNonFatalPlayerError extends Event {

        private CampPlayerException exception;

        /**
         * The exception is kept as CampPlayerException, but the getter returns Throwable, so
         * callers need a cast to reach members specific to CampPlayerException.
         */
        public EventNonFatalPlayerError(long positionMsec, CampPlayerException exception) {
            super(Type.NON_FATAL_PLAYER_ERROR, positionMsec);
            this.exception = exception;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onNonFatalPlayerError(this);
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "EventPlayerOperationFailed{" +
                    "exception=" + exception +
                    "} " + super.toString();
        }
    }

    /**
     * Event class used when a player error occurs
     */
    public static class EventPlayerError extends Event {

        private CampPlayerException exception;

        public EventPlayerError(long positionMsec, CampPlayerException exception) {
            super(Type.PLAYER_ERROR, positionMsec);
            this.exception = exception;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            // A fatal error goes to onPlayerError under PLAYER_ERROR, so listeners registered only
            // for NON_FATAL_PLAYER_ERROR never receive it.
            listener.onPlayerError(this);
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "EventPlayerError{" +
                    "exception=" + exception +
                    "} " + super.toString();
        }
    }

    public static class EventPositionChanged extends Event {

        /**
         * This event has no payload of its own; listeners read getPositionMsec and any metrics set
         * through the chained setters.
         */
        public EventPositionChanged(long positionMsec) {
            super(Type.POSITION_CHANGED, positionMsec);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onPositionChanged(this);
        }
    }

    public static class EventVideoStopped extends Event {

        public EventVideoStopped(long positionMsec) {
            super(Type.VIDEO_STOPPED, positionMsec);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onVideoStopped(this);
        }
    }

    public static class EventEndOfContent extends Event {

        public EventEndOfContent(long positionMsec) {
            super(Type.END_OF_CONTENT, positionMsec);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            // The end of content is signalled only through this callback and the END_OF_CONTENT
            // type; no field records it.
            listener.onEndOfContent(this);
        }

        @Override
        public String toString() {
            return "EventEndOfContent{} " + super.toString();
        }
    }

    public static class EventVideoStarted extends Event {

        public EventVideoStarted(long positionMsec) {
            super(Type.VIDEO_STARTED, positionMsec);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onVideoStarted(this);
        }

    }

    public static class EventVideoInitialized extends Event {

        /**
         * The position is always 0 because the constructor takes no position argument; the same
         * holds for EventVideoInitializing.
         */
        public EventVideoInitialized() {
            super(Type.VIDEO_INITIALIZED, 0);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onVideoInitialized(this);
        }

    }

    public static class EventVideoInitializing extends Event {

        public EventVideoInitializing() {
            super(Type.VIDEO_INITIALIZING, 0);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onVideoInitializing(this);
        }

    }

    /**
     * Event class representing a video bitrate change event.
     */
    public static class EventBitRateChange extends Event {

        /**
         * This field is separate from the base bitRate. A listener calling getBitRate gets 0
         * unless the producer also called setBitRate.
         */
        private long newBitRate;

        public EventBitRateChange(long positionMsec, long newBitRate) {
            super(Type.BIT_RATE_CHANGED, positionMsec);
            this.newBitRate = newBitRate;
        }

        public long getNewBitRate() {
            return newBitRate;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onBitRateChange(this);
        }

        @Override
        public String toString() {
            return "EventBitRateChange{" +
                    "super=" + super.toString() +
                    ", newBitRate=" + newBitRate +
                    '}';
        }
    }

    public static class EventPlayRateChanged extends Event {

        public EventPlayRateChanged(long positionMsec, float playRate) {
            // This class has no field of its own: the rate goes into the base playRate, so
            // getPlayRate returns it and toString prints it. Example: new
            // EventPlayRateChanged(10000, 2.0f) gives getPlayRate 2.0 and getPositionMsec 10000.
            super(Type.PLAY_RATE_CHANGED, positionMsec); setPlayRate(playRate);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onPlayRateChanged(this);
        }
    }

    /**
     * Event registry encapsulates registration of events to a unified thread-safe, synchronized collection
     * of listeners to match to specific event types.
     */
    public static class EventRegistry implements EventPublisher {
        /**
         * Listeners keyed by the event types they receive
         */
        private HashMap<Event.Type, ArrayList<AbstractCampListener>> lTypedListeners = new HashMap<>();

        /**
         * Adds a listener to event notifier
         *
         * @param listener callback to used when onEvent called
         * @param types types the listener receives; null or empty registers for all types
         */
        public synchronized void add(AbstractCampListener listener, Type[] types) {
            // A null or empty array means every current Type value, so the listener receives every
            // event. add does not check for duplicates. Example: add(l, null) followed by add(l,
            // new Type[]{BUFFERING}) puts l twice in the BUFFERING list, so one EventBuffering
            // calls l.onEvent and l.onBuffering twice each.
            if(types == null || types.length <= 0) types = Type.values();
            for(Type type : types) {
                // A type's list is created on its first registration. remove deletes the list
                // again once it is empty, so a type with no listeners has no map entry.
                if(!lTypedListeners.containsKey(type)) lTypedListeners.put(type, new ArrayList<>());
                // Insertion order is delivery order, because publish walks each list by index.
                lTypedListeners.get(type).add(listener);
            }
        }

        /**
         * Removes a listener from notification publishing
         *
         * @param listener callback to be removed
         */
        public synchronized void remove(AbstractCampListener listener) {
            // Empty types are collected here and removed after the loop. Removing keys from the
            // HashMap while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<Event.Type> types = new ArrayList<>();

            for(Event.Type type : lTypedListeners.keySet()) {
                // ArrayList.remove(Object) drops only the first entry equal to the listener, using
                // the listener's equals. A listener added twice for a type therefore stays
                // registered once after a single remove call.
                lTypedListeners.get(type).remove(listener);
                if(lTypedListeners.get(type).size() < 1) types.add(type);
            }

            // Remove all types from list that have no listeners
            for(Event.Type type : types) lTypedListeners.remove(type);
        }

        /**
         * Notifies all listeners that an event has occurred using the super type of listener as the base
         * @param event actual event of polymorphism to notify listeners with
         */
        @Override
        public synchronized void publish(Event event) {
            // All three registry methods synchronize on the registry, so the lock is held for the
            // whole delivery loop. A callback that calls add or remove on the same thread
            // proceeds, because Java monitors are reentrant; other threads wait until delivery
            // ends. get returns null when no one has registered for the type or its last listener
            // was removed.
            ArrayList<AbstractCampListener> listeners = lTypedListeners.get(event.getType());
            // No listeners for event is fine but don't crash...
            if(listeners == null) return;
            // size() is read again on each pass, so a listener added to this same type's list
            // during delivery is also called in this loop.
            for(int i = 0; i < listeners.size(); i++)
                event.publish(listeners.get(i));
        }
    }

    /**
     * Event object describing a media load, published through onLoadInfoEvent
     */
    public static class EventLoadInfo extends Event {

        /**
         * Only url is set by the constructor; the other fields stay 0 until their setters run.
         * These setters return void, so they cannot be chained like the base setters.
         */
        private long downloadTime;
        private long size;
        private int index;
        private long duration;
        private String url;

        /**
         * Download completion event
         * @param positionMsec current position of media in play
         * @param url encoded URL used for content download request
         */
        public EventLoadInfo(long positionMsec, String url) {
            super(Type.LOAD_INFO, positionMsec);
            this.url = url;
        }

        /**
         * Replaces the URL given to the constructor; nothing checks the new value for null.
         */
        public void setUrl(String url) { this.url = url; }
        /**
         * For content request, downloaded media URL string
         *
         * @return encoded URL string of content downloading/downloaded
         */
        public String getUrl() { return url; }

        public long getSize() { return size; }

        public void setSize(long size) { this.size = size; }

        public int getIndex() { return index; }

        public void setIndex(int index) { this.index = index; }

        public long getDuration() { return duration; }

        public void setDuration(long duration) { this.duration = duration; }

        public long getDownloadTime() { return downloadTime; }

        public void setDownloadTime(long downloadTime) { this.downloadTime = downloadTime; }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onLoadInfoEvent(this);
        }
    }

    /**
     * Event carrying timed metadata found in the stream
     */
    public static class EventTimedMetaData extends Event {

        private String schemeIdUri;
        /**
         * The array is stored and returned as the same reference, with no copy in this class. A
         * change one listener makes to it is seen by later listeners of the same event.
         */
        private byte[] messageData;
        private long durationMs;

        public EventTimedMetaData(String schemeIdUri, byte[] messageData, long durationMs) {
            super(Type.TIMED_META_DATA, 0);
            this.schemeIdUri = schemeIdUri;
            this.messageData = messageData;
            this.durationMs = durationMs;
        }

        /**
         * Scheme ID URI identifying the kind of metadata
         */
        public String getSchemeIdUri() { return schemeIdUri; }
        public byte[] getMessageData() { return messageData; }
        public long getDurationMs() { return durationMs; }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onTimedMetaData(this);
        }
    }

    /**
     * Event class used when the DRM session manager reports an error.
     */
    public static class EventDrmSessionManagerError extends Event {

        private CampPlayerException exception;
        /**
         * Public field with no accessor. It is false unless the producer assigns it after
         * construction, and toString does not include it.
         */
        public boolean isIrdeto403;
        public EventDrmSessionManagerError(CampPlayerException exception) {
            // The position is always 0 here; only the exception describes the failure.
            super(Type.DRM_SESSION_MANAGER_ERROR, 0);
            this.exception = exception;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onDrmSessionManagerError(this);
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "EventPlayerError{" +
                    "exception=" + exception +
                    "} " + super.toString();
        }
    }

    /**
     * Event class signaling a play stream event.
     */
    public static class EventPlayStream extends Event {
        public EventPlayStream() {
            super(Type.PLAY_STREAM, 0);
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onPlayStream(this);
        }
    }

    /**
     * Event class used to notify the listeners about video ad related events
     */
    public static class EventAdvertising extends Event {

        private CampAdEvent adEvent;

        public EventAdvertising(CampAdEvent adEvent) {
            // The position is copied from the ad event once, at construction, so later changes to
            // the ad event's position are not reflected. A null adEvent throws
            // NullPointerException here.
            super(Type.AD_EVENT, adEvent.getPositionMsec());
            this.adEvent = adEvent;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onAdEvent(this);
        }

        public CampAdEvent getAdEvent() { return adEvent; }

        @Override
        public String toString() {
            return "EventAdvertising{" +
                    "adEvent=" + adEvent +
                    "} " + super.toString();
        }
    }

    /**
     * Event reporting dropped video frames
     */
    public static class EventFrameDrops extends Event {

        /**
         * currentBitrate is an int held apart from the base long bitRate; setting one leaves the
         * other unchanged.
         */
        private int currentBitrate, count;
        private long elapsedMs;
        private FrameDropAlgorithmState frameDropState;

        public EventFrameDrops(int currentBitrate, int count, long elapsedMs, FrameDropAlgorithmState newFrameDropState) {
            // The position is fixed at 0; elapsedMs and count describe the measurement window for
            // the drops.
            super(Type.FRAME_DROP, 0);
            this.currentBitrate = currentBitrate;
            this.count = count;
            this.elapsedMs = elapsedMs;
            this.frameDropState = newFrameDropState;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onFrameDrops(this);
        }

        public int getCurrentBitrate() { return currentBitrate; }
        public int getCount() { return count; }
        public long getElapsedMs() { return elapsedMs; }
        public FrameDropAlgorithmState getFrameDropState() { return frameDropState; }

        @Override
        public String toString() {
            // This toString leaves out super.toString, so base fields such as the timestamp and
            // Type do not appear in its output.
            return "EventFrameDrops{" +
                    "currentBitrate=" + currentBitrate +
                    ", count=" + count +
                    ", elapsedMs=" + elapsedMs +
                    ", frameDropState=" + frameDropState +
                    '}';
        }
    }

    /**
     * Event class used for non-fatal player/load errors.
     */
    public static class EventPlayerLoadError extends Event {

        /**
         * All strings are stored as given and may be null; the numeric fields are likewise stored
         * without checks.
         */
        private String errorMessage, uri, responseHeaders, responseBody;
        private long bytesLoaded, loadDurationMs, bufferedDuration;
        private boolean wasCanceled;

        public EventPlayerLoadError(String errorMessage, String uri, String responseHeaders,
                                    String responseBody, long bytesLoaded, long loadDurationMs,
                                    long bufferedDuration, boolean wasCanceled) {
            // This uses the NON_FATAL_PLAYER_ERROR type, so the registry delivers it to exactly
            // the listeners registered for that type, the same ones that receive
            // EventNonFatalPlayerError. The callback that runs is onPlayerLoadError, so listeners
            // tell the two apart by callback or by class.
            super(Type.NON_FATAL_PLAYER_ERROR, 0);
            this.errorMessage = errorMessage;
            this.uri = uri;
            this.responseHeaders = responseHeaders;
            this.responseBody = responseBody;
            this.bytesLoaded = bytesLoaded;
            this.loadDurationMs = loadDurationMs;
            this.bufferedDuration = bufferedDuration;
            this.wasCanceled = wasCanceled;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onPlayerLoadError(this);
        }

        public String getErrorMessage() { return errorMessage; }
        public String getUri() { return uri; }
        public String getResponseHeaders() { return responseHeaders; }
        public String getResponseBody() { return responseBody; }
        public long getBytesLoaded() { return bytesLoaded; }
        public long getLoadDurationMs() { return loadDurationMs; }
        public long getBufferedDuration() { return bufferedDuration; }
        public boolean getWasCanceled() { return wasCanceled; }
    }

    /**
     * Event object wrapping an hardware-decoder failure to initialize
     */
    public static class EventHardwareDecoderInitFailed extends Event {
        /**
         * Unlike the other error events, getException here returns the CampPlayerException type
         * directly, so no cast is needed.
         */
        private CampPlayerException exception;
        public EventHardwareDecoderInitFailed(CampPlayerException ex) {
            super(Type.HARDWARE_DECODER_FAILED_TO_INIT, 0);
            exception = ex;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onHardwareDecoderInitFailure(this);
        }

        public CampPlayerException getException() {
            return exception;
        }
    }

    /**
     * Event signaling that a DRM session has been established
     */
    public static class EventDrmSessionEstablished extends Event {
        /**
         * Fixed at construction and exposed only through the getter below; the position is always
         * 0.
         */
        private boolean isKeyRestoredFromPersistence;
        public EventDrmSessionEstablished(boolean keyRestoredFromPersistence) {
            super(Type.DRM_SESSION_ESTABLISHED, 0);
            isKeyRestoredFromPersistence = keyRestoredFromPersistence;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onDrmSessionEstablished(this);
        }

        public boolean isKeyRestoredFromPersistence() {
            return isKeyRestoredFromPersistence;
        }
    }

    /**
     * Event object representing a completion of a particular seek in the stream
     */
    public static class EventSeekCompleted extends Event {

        private long timeToCompleteSeekMsec;

        /**
         * The position goes into the base field, and the time the seek took is stored separately
         * here; the two are not combined.
         */
        public EventSeekCompleted(long positionMsec, long timeToCompleteSeekMsec) {
            super(Type.SEEK_COMPLETED, positionMsec);
            this.timeToCompleteSeekMsec = timeToCompleteSeekMsec;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onSeekCompleted(this);
        }

        public long getTimeToCompleteSeekMsec() {
            return timeToCompleteSeekMsec;
        }

        @Override
        public String toString() {
            return "EventSeekCompleted{" +
                    "timeToCompleteSeekMsec=" + timeToCompleteSeekMsec +
                    "} " + super.toString();
        }
    }

    /**
     * Event object signaling seek offset passed to underlying player
     */
    public static class EventSeekStarted extends Event {

        private long seekPositionMsec;

        /**
         * The event holds two positions. positionMsec goes into the base field, and
         * seekPositionMsec is the seek offset kept here. Example: new EventSeekStarted(30000,
         * 90000) gives getPositionMsec 30000 and getSeekPositionMsec 90000.
         */
        public EventSeekStarted(long positionMsec, long seekPositionMsec) {
            super(Type.SEEK_STARTED, positionMsec);
            this.seekPositionMsec = seekPositionMsec;
        }

        @Override
        public void publish(AbstractCampListener listener) {
            super.publish(listener);
            listener.onSeekStarted(this);
        }

        public long getSeekPositionMsec() {
            return seekPositionMsec;
        }

        @Override
        public String toString() {
            // Prints the seek offset first and then appends the full base string, which carries
            // the other position.
            return "EventSeekStarted{" +
                    "seekPositionMsec=" + seekPositionMsec +
                    "} " + super.toString();
        }
    }
}
