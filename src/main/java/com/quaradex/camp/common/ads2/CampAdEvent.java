/*
 * Holds one ad tracking event: its type, playhead position in milliseconds, tracking URLs, source
 * stream, stop reason, and fields copied from an ad and its ad break. getUpdatedEventUrl turns a
 * stored URL into a sendable one by filling its macros from this shared state: the playhead, the
 * ad break duration, a random cache-buster and the stream's CAID. Callers manage the reported flag
 * and the timestamp. The static helpers order an event list for reporting, by position and then by
 * Type declaration order, and set stop reasons in bulk.
 */
package com.quaradex.camp.common.ads2;

import android.net.UrlQuerySanitizer;

import com.quaradex.android.util.TwcLog;
import com.quaradex.camp.common.CampStream;
import com.quaradex.camp.common.CampUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CampAdEvent {

    private static final String TAG = CampAdEvent.class.getSimpleName();
    /**
     * Unlike the bracketed macros, this literal query pair is replaced as a whole, and only for
     * AD_COMPLETE URLs that contain no [NPT].
     */
    private static final String PROG_MACRO = "prog=0";
    private static final String NPT_MACRO = "[NPT]";
    private static final String STATUS_MACRO = "[STATUS]";
    private static final String NOTE_MACRO = "[NOTE]";
    private static final String CONTENT_PLAY_HEAD_MACRO = "[CONTENTPLAYHEAD]";
    private static final String CACHEBUSTING_MACRO = "[CACHEBUSTING]";
    private static final String ASSETURI_MACRO = "[ASSETURI]";

    /**
     * Declaration order is significant: sortAdEventsInReportingOrder breaks position ties by
     * ordinal, so reordering constants changes which same-position event is reported first.
     */
    public enum Type {
        UNKNOWN,
        AD_COMPLETE,
        ADBREAK_COMPLETE,
        ADBREAK_START,
        AD_START,
        AD_TRACKING_START,
        AD_FIRST_QUARTILE,
        AD_MIDPOINT,
        AD_THIRD_QUARTILE,
        AD_CLOSE,
        AD_ERROR;


        /**
         * Returns false for an empty argument list.
         */
        public boolean isOneOf(final Type... eventTypes) {
            for (int i = 0; i < eventTypes.length; i++) {
                if (this == eventTypes[i]) return true;
            }
            return false;
        }

        /**
         * Only UNKNOWN, AD_CLOSE and AD_ERROR are not time based.
         */
        public boolean isTimeBased() {
            switch (this) {
                case AD_COMPLETE:
                case ADBREAK_COMPLETE:
                case ADBREAK_START:
                case AD_START:
                case AD_TRACKING_START:
                case AD_FIRST_QUARTILE:
                case AD_MIDPOINT:
                case AD_THIRD_QUARTILE:
                    return true;
                default:
                    return false;
            }
        }
    }

    public enum StopReason {
        completion,
        adFailure,
        playStopped
    }

    private Type type = Type.UNKNOWN;

    private long positionMsec;
    private long timeStampUtcMsec;
    private boolean reported;
    /**
     * URLs are stored with their macros intact; substitution happens on each read in
     * getUpdatedEventUrl, so repeated reads get fresh cache-busting values.
     */
    private ArrayList<String> eventUrlList = new ArrayList<>();
    private CampStream stream;
    private StopReason stopReason = StopReason.completion;

    // fields taken from the ad
    private long duration = 0;
    private String title = "";
    private int index = 0 ;
    private String adId = "" ;

    // fields taken from the ad break
    private int adBreakIndex = 0;
    private long adBreakDuration = 0;


    public boolean isTimeBased() {
        return type.isTimeBased();
    }

    public long getPositionMsec() {
        return positionMsec;
    }

    public CampAdEvent setPositionMsec(final long positionMsec) {
        this.positionMsec = positionMsec;
        return this;
    }

    public CampAdEvent setStream(final CampStream stream) {
        this.stream = stream;
        return this;
    }

    public Type getType() {
        return type;
    }

    public CampAdEvent setType(final Type type) {
        this.type = type;
        return this;
    }

    public int getEventUrlCount() {
        return eventUrlList.size();
    }


    /**
     * The index must be below getEventUrlCount(), or ArrayList.get throws. For example, with an
     * AD_COMPLETE event, an ad break duration of 30000 and a URL of "a?npt=[NPT]&st=[STATUS]", the
     * result is "a?npt=30000&st=0". Any other type would give "npt=0".
     */
    public String getUpdatedEventUrl(int index) {
        String updatedEventUrl = updateMacro(eventUrlList.get(index), STATUS_MACRO, "0");
        switch (getType()) {
            case AD_COMPLETE:
                if (updatedEventUrl.contains(NPT_MACRO)) {
                    updatedEventUrl = updateMacro(updatedEventUrl, NPT_MACRO, String.valueOf(getAdBreakDuration()));
                } else {
                    // If the URL has neither [NPT] nor "prog=0", it passes through unchanged here.
                    updatedEventUrl = updateMacro(updatedEventUrl, PROG_MACRO, "prog=" + getAdBreakDuration());
                }
                break;
            default:
                updatedEventUrl = updateMacro(updatedEventUrl, NPT_MACRO, "0");
                break;
        }
        // The note macro is removed rather than filled.
        updatedEventUrl = updateMacro(updatedEventUrl, NOTE_MACRO, "");
        updatedEventUrl = updateMacro(updatedEventUrl, CONTENT_PLAY_HEAD_MACRO, videoCurrentPositionHHMMSSmmm());
        updatedEventUrl = updateMacro(updatedEventUrl, CACHEBUSTING_MACRO, String.valueOf(getRandom8Digit()));
        updatedEventUrl = updateMacro(updatedEventUrl, ASSETURI_MACRO, getCaidFromAssetUrl());
        TwcLog.i(TAG, "updatedEventUrl : " + updatedEventUrl);
        return updatedEventUrl;
    }

    /**
     * replaces the macro string with the passed value string in the given event url.
     * @param macro value to find
     */
    private String updateMacro(String eventUrl, String macro, String value) {
        TwcLog.i(TAG, "updateMacro macro :" + macro + " , value : " + value);
        // String.replace swaps every literal occurrence with no regex handling, so a macro that
        // appears twice gets the value in both places.
        return eventUrl.replace(macro, value);
    }
    /**
     *
     * @return local playhead as a time string in hh:mm:ss.000 format
     */
    private String videoCurrentPositionHHMMSSmmm() {
        // Each field is the remainder after the larger unit is removed. For example, 3723500 ms
        // gives hours 1, minutes 62-60=2 and seconds 3723-3720=3, which formats as "01:02:03.000".
        // The millisecond part is always written as 000, and hours are not capped at 24.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d.000",
                TimeUnit.MILLISECONDS.toHours(positionMsec),
                TimeUnit.MILLISECONDS.toMinutes(positionMsec) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(positionMsec)),
                TimeUnit.MILLISECONDS.toSeconds(positionMsec) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(positionMsec))
        );
    }

    /**
     * @return a random number with 8 digit length.
     */
    private int getRandom8Digit() {
        // Math.random() lies in [0,1), so the product covers 0 to 89999999. Adding 10000000 gives
        // 10000000 to 99999999, which always has eight digits.
        return (int) (Math.random() * 90000000) + 10000000;
    }

    /**
     * @return CAID value from the clip url.
     */
    private String getCaidFromAssetUrl() {
        // Stays empty when there is no stream, no stream URL or no caid parameter, so the
        // [ASSETURI] macro is then removed from the URL.
        String caid = "";
        if (stream != null && stream.getUrl() != null) {
            UrlQuerySanitizer uqs = new UrlQuerySanitizer(stream.getUrl());
            try {
                // percent-encode the CAID
                String value = uqs.getValue("caid");
                if (value != null) {
                    // URLEncoder applies form encoding, so a space becomes "+" and a "/" becomes
                    // "%2F".
                    caid = URLEncoder.encode(value, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // Only logged; the empty CAID is returned.
                TwcLog.e(TAG, "Exception in getCaidFromAssetUrl " + e);
            }
        }
        return caid;
    }

    public CampAdEvent addEventUrl(final String eventUrl) {
        eventUrlList.add(eventUrl);
        return this;
    }

    /**
     * Returns the backing list itself, so changes the caller makes to it alter this event's URLs.
     */
    public ArrayList<String> getEventUrls() {
       return eventUrlList;
    }

    /**
     * Starts the URL list with this single URL; more can be appended with addEventUrl.
     */
    public CampAdEvent(final Type type, final long positionMsec, final String eventUrl) {
        super();
        this.type = type;
        this.positionMsec = positionMsec;
        addEventUrl(eventUrl);
        return;
    }

    public CampAdEvent() {
        super();
    }

    /**
     * Records the current wall-clock time. Until this is called the value is 0, which toString
     * shows as the epoch date.
     */
    public void setTimeStampUtcMsec() {
        timeStampUtcMsec = System.currentTimeMillis();
    }

    public long getTimeStampUtcMsec() {
        return timeStampUtcMsec;
    }


    public boolean isReported() {
        return reported;
    }

    public CampAdEvent setReported(boolean reported) {
        this.reported = reported;
        return this;
    }

    public StopReason getStopReason() {
        return stopReason;
    }

    public CampAdEvent setStopReason(StopReason stopReason) {
        this.stopReason = stopReason;
        return this;
    }

    public static void sortAdEventsInReportingOrder(ArrayList<CampAdEvent> unsortedAdEvents) {
        // sort by position, then by type order
        Collections.sort(unsortedAdEvents, new Comparator<CampAdEvent>() {
            @Override
            public int compare(final CampAdEvent event1, final CampAdEvent event2) {
                // Orders by ascending position first. For example, AD_START at 5000 ms sorts
                // before AD_FIRST_QUARTILE at 8000 ms, and at an equal 5000 ms AD_COMPLETE
                // (ordinal 1) sorts before AD_START (ordinal 4).
                int positionDiffMsec = (int) (event1.getPositionMsec() - event2.getPositionMsec());
                if (positionDiffMsec == 0) {
                    // position values are equal
                    return event1.getType().ordinal() - event2.getType().ordinal();
                } else
                    return positionDiffMsec;
            }
        });
    }

    /**
     * Changes matching events in place and returns the same list so calls can be chained; other
     * types keep their current reason.
     */
    public static ArrayList<CampAdEvent> setStopReasonForEventsOfType(StopReason stopReason, Type type, ArrayList<CampAdEvent> adEvents) {
        for (CampAdEvent adEvent : adEvents) {
            if (adEvent.getType() == type) {
                adEvent.setStopReason(stopReason);
            }
        }
        return adEvents;
    }

    /**
     * Copies the values at call time, so later changes to the ad are not reflected here.
     */
    public CampAdEvent setAd(CampAd ad) {
        duration = ad.getDurationMsec();
        title = ad.getAdTitle();
        index = ad.getAdIndex();
        adId = ad.getAdId();
        return  this;
    }

    /**
     * adBreakDuration becomes the [NPT] or prog value in AD_COMPLETE URLs.
     */
    public CampAdEvent setAdBreak(CampAdBreak adBreak) {
        adBreakIndex = adBreak.getAdBreakIndex();
        adBreakDuration = adBreak.getDurationMsec();
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getAdBreakIndex() {
        return adBreakIndex;
    }

    public void setAdBreakIndex(int adBreakIndex) {
        this.adBreakIndex = adBreakIndex;
    }

    public long getAdBreakDuration() {
        return adBreakDuration;
    }

    public void setAdBreakDuration(long adBreakDuration) {
        this.adBreakDuration = adBreakDuration;
    }

    @Override
    public String toString() {
        // Shows the position both raw and formatted, and shows only the first URL, or an empty
        // string when there are none.
        return "CampAdEvent{" +
                ", type=" + type +
                ", positionMsec=" + positionMsec + '=' + CampUtil.INSTANCE.formatPositionMsec(positionMsec) +
                ", timeStampUtcMsec=" + timeStampUtcMsec + "=" + new Date(getTimeStampUtcMsec()) +
                ", reported=" + reported +
                ", eventUrl.get(0)=" + ((eventUrlList.size() > 0) ? eventUrlList.get(0) : "") +
                ", stopReason=" + stopReason +
                '}';
    }
}
