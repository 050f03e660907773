package com.quaradex.camp.common;

/**
 * A simple utility class that helps obtain basic playback monitoring metrics, such as contentPlayedMsec and
 * totalBufferingTimeMsec.
 */
public class CampMetricsTracker {
    private final CampPlayer player;
    private long contentPlayedMsec;
    private long lastPositionMsec;
    private long lastPositionTimestampMsec;
    private boolean newStreamStarted = true;
    private long totalBufferingTimeMsec;

    private final AbstractCampListener campListener = new AbstractCampListener() {
        /**
         * On playStream event, lets treat this as new stream and reset contentPlayedMsec and totalBufferingTimeMsec
         * @param eventPlayStream {@link Event.EventPlayStream} object
         */
        @Override
        public void onPlayStream(Event.EventPlayStream eventPlayStream) {
            newStreamStarted = true;
            contentPlayedMsec = 0L;
            lastPositionMsec = 0L;
            lastPositionTimestampMsec = 0L;
            totalBufferingTimeMsec = 0L;
        }

        /**
         * Calculate how much is the stream played by measuring position change i.e. latestPositionMsec - lastPositionMsec.
         * The measurement is done only if player is playing the video.
         * Also, only if the position change is obtained within 500 milliseconds (probably it is if the stream is playing),
         * then the same is considered valid.
         *
         * @param eventPositionChanged {@link Event.EventPositionChanged} object
         */
        @Override
        public void onPositionChanged(Event.EventPositionChanged eventPositionChanged) {
            // The first position event after a new stream only records a baseline, because there
            // is no earlier position to subtract.
            if (newStreamStarted) {
                newStreamStarted = false;
            }
            // Not for the first call after new stream started as we want to calculate the offset b/n
            // lastPositionMsec and latestPositionMsec for sure and currently no offset exists for the first call.
            else if (player.isVideoPlaying() && !player.isBuffering()) {
                final long positionChangeMsec = eventPositionChanged.getPositionMsec() - lastPositionMsec;
                final long timestampOffsetMsec = eventPositionChanged.getTimestampUtcMsec() - lastPositionTimestampMsec;
                // Consider calculation as valid only when the positionChangeMsec is derived
                // within 500 milliseconds  of timestampOffsetMsec.
                if ((positionChangeMsec > 0) && Math.abs((positionChangeMsec - timestampOffsetMsec)) < 500) {
                    contentPlayedMsec += positionChangeMsec;
                }
            }
            // The baseline is updated on every event, even skipped ones, so a seek or a buffering
            // stall is never counted on the next event.
            lastPositionMsec = eventPositionChanged.getPositionMsec();
            lastPositionTimestampMsec = eventPositionChanged.getTimestampUtcMsec();
        }

        /**
         * Update the totalBufferingTime by considering the event to be BUFFERING_COMPLETE and then getting
         * the bufferDurationMsec from the getCurrentBufferingDuration() API.
         * @param eventBuffering {@link Event.EventBuffering} object
         */
        @Override
        public void onBuffering(Event.EventBuffering eventBuffering) {
            // Only a completed buffering period is added, so a period still running is counted
            // once here and not twice.
            if (eventBuffering.getBufferingEventType() == AbstractCampListener.BufferingEventType.BUFFERING_COMPLETE) {
                totalBufferingTimeMsec += player.getCurrentBufferingDuration();
            }
        }
    };

    public CampMetricsTracker(final CampPlayer player) {
        // The listener is registered before the player field is assigned; the handlers read that
        // field.
        player.addListener(campListener,
                Event.Type.PLAY_STREAM,
                Event.Type.POSITION_CHANGED,
                Event.Type.BUFFERING);
        this.player = player;
    }

    public long getContentPlayedMsec() {
        return contentPlayedMsec;
    }

    /**
     * Adds the period still in progress so the total is current while buffering.
     */
    public long getTotalBufferingTimeMsec() {
        return player.isBuffering() ?
                totalBufferingTimeMsec + player.getCurrentBufferingDuration() : totalBufferingTimeMsec;
    }

}
