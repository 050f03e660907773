/*
 * Runs a stitched-stream ad request and keeps its ad slots in step with the player's playback
 * position. Submitting a configuration first loads a syncing token as JSON from the server's "/s"
 * path. It then builds a stream URL and a metadata URL that share that token and loads the
 * metadata, which becomes slots and then an ordered list of content and ad segments on the stream
 * timeline. After that, a UI-thread handler asks the delegate for the position every 250 ms, and
 * each reading is mapped to a segment that starts, stops, pauses or resumes slots and sets the
 * video state. One timeout budget covers both network loads.
 */
package tv.freewheel.ad;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.freewheel.ad.cts.CTSAdResponse;
import tv.freewheel.ad.cts.CTSMetadataLine;
import tv.freewheel.ad.cts.CTSSegment;
import tv.freewheel.ad.interfaces.ICTSAdContext;
import tv.freewheel.ad.interfaces.ICTSDelegate;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.request.config.CTSAdRequestConfiguration;
import tv.freewheel.ad.slot.Slot;
import tv.freewheel.utils.Logger;
import tv.freewheel.utils.StringUtils;
import tv.freewheel.utils.URLLoader;
import tv.freewheel.utils.URLRequest;
import tv.freewheel.utils.events.Event;

public class CTSAdContext extends AdContext implements ICTSAdContext {
    /**
     * Server used by the first constructor when the ad manager's server URL is blank.
     */
    public final static String DEFAULT_CTS_MANIFEST_URL = "http://manifest.fwmrm.net";
    /**
     * Taken from the "sid" field of the token response and sent as the "sid" parameter of both
     * built URLs; it is stored even when blank.
     */
    private String syncingToken;
    private String streamURL;
    private String metadataURL;
    /**
     * Segment the last accepted position fell into, compared by identity; null until the first
     * match.
     */
    private CTSSegment currentSegment;
    /**
     * Built once after the metadata arrives, in stream order, with content segments filling the
     * gaps between ad segments.
     */
    private ArrayList<CTSSegment> segments;
    /**
     * Last accepted player position in milliseconds; an equal reading marks a pause and a smaller
     * one a backward seek.
     */
    private long previousTimePosition;
    /**
     * Created on the UI thread by observeStreamPlayback; while it is null, starting and stopping
     * the poller do nothing.
     */
    private Handler contentProgressHandler;
    private ICTSDelegate delegate;
    /**
     * Starts true so that the first forward-moving position goes through onStreamResumed.
     */
    private boolean streamPaused;
    /**
     * Wall-clock milliseconds when the token load began, so the metadata load gets only what is
     * left of the budget.
     */
    private double timeWhenLoadingSyncingToken;
    /**
     * Whole budget for the token and metadata loads together, in seconds.
     */
    private double timeoutSeconds;

    /**
     * Uses the ad manager's server URL, or the default when that one is blank, and binds a new
     * response object to this context.
     */
    public CTSAdContext(AdManager adManager) {
        super(adManager);
        if (StringUtils.isBlank(adManager.serverUrl)) {
            this.setServer(CTSAdContext.DEFAULT_CTS_MANIFEST_URL);
        } else {
            this.setServer(adManager.serverUrl);
        }
        this.adResponse = new CTSAdResponse(this);
        this.segments = new ArrayList<CTSSegment>();
        this.previousTimePosition = 0;
        this.streamPaused = true;
    }

    /**
     * Segment state and the pause flag start fresh here, as in the other constructor, rather than
     * being taken from the source context.
     */
    public CTSAdContext(CTSAdContext ctsAdContext) {
        super(ctsAdContext);
        this.adResponse = new CTSAdResponse(this);
        this.segments = new ArrayList<CTSSegment>();
        this.previousTimePosition = 0;
        this.streamPaused = true;
    }

    /**
     * Set the server URL. The supported format is:
     * "/path_absolute" - paths starting with the leading "/"
     * "//path_no_schema" - URLs without schema
     * "http[s]://path_to_server" - URLs with schemas
     *
     * @param hostname The host name.
     */
    @Override
    public void setServer(String hostname) {
        // A null host leaves the current server URL unchanged.
        if (hostname == null){
            return;
        }

        // Values with a leading slash, including "//host" forms, are stored as given, with no
        // query stripping and no trailing-slash trimming.
        if (hostname.startsWith("/")) {//paths absolute and no schema URLs
            this.serverUrl = hostname;
            return;
        }

        if (hostname.indexOf('?') > 0) {
            hostname = hostname.substring(0, hostname.indexOf('?'));
        }
        // If the value is empty after the cut, the server URL stays as it was.
        if (!hostname.isEmpty()) {
            if(!hostname.startsWith("http://") && !hostname.startsWith("https://")) {
                if(hostname.indexOf("//") >= 0) {
                    hostname = "http:" + hostname.substring(hostname.indexOf("//"), hostname.length());
                }else {
                    hostname = "http://" + hostname;
                }
            }
            
            // One trailing slash is dropped so that the later "/s" and "/ad/" joins don't produce
            // a double slash.
            if (hostname.endsWith("/")) {
                hostname = hostname.substring(0, hostname.length() - 1);
            }

            this.serverUrl = hostname;
        }
    }

    @Override
    protected void setupRequestWithConfiguration(AdRequestConfiguration configuration) {
        // The base setup runs first, so the capability override below is the value that takes
        // effect.
        super.setupRequestWithConfiguration(configuration);
        // Disable null creative support for CTS requests.
        capabilities.setCapability("supportNullCreative", IConstants.CapabilityStatus.OFF);
    }

    @Override
    protected URLRequest buildRequest() {
        // Returns null without building any URL when the network id is not positive or no server
        // is set.
        if (this.networkId <= 0 || this.serverUrl == null) {
            logger.error("invalid networkId or serverUrl");
            return null;
        }
        
        addDPRToAdRequest();
        addLocationToAdRequest();

        // Both URLs are built here, but only the metadata URL is requested; the stream URL is kept
        // for the requestComplete event.
        buildStreamURLAndMetadataURL();
        
        URLRequest urlRequest = new URLRequest(this.metadataURL, getUserAgent(), URLRequest.Method.GET, "text/plain", null);
        return urlRequest;
    }

    @Override
    protected void notifyRequestComplete() {
        // A successful request hands the player the stitched stream URL to play.
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("success", "true");
        eventData.put("url", this.streamURL);
        dispatchEvent(new Event("requestComplete", eventData));
    }
    
    protected String getSyncingToken() {
        return this.syncingToken;
    }
    
    protected void setSyncingToken(String syncingToken) {
        this.syncingToken = syncingToken;
    }
    
    protected String getStreamURL() {
        return this.streamURL;
    }
    
    protected String getMetadataURL() {
        return this.metadataURL;
    }
    
    protected void setMetadataURL(String metadataURL) {
        this.metadataURL = metadataURL;
    }
    
    /**
     * Fills the shared query parameters and derives both URLs from them, so the stream and its
     * metadata describe the same session.
     */
    protected void buildStreamURLAndMetadataURL() {
        HashMap<String, String> globalParams = new HashMap<String, String>();
        globalParams.put("schema", "1.0");
        globalParams.put("nw", Integer.toString(this.adManager.networkId));
        globalParams.put("sid", this.syncingToken);
        globalParams.put("resp", "vmap1");
        globalParams.put("tracking", "true");
        // The content stream URL goes into "_fw_lpu" when it is unencrypted and into "_fw_slpu"
        // for any other encryption type.
        String sourceURL = ((CTSAdRequestConfiguration)this.requestConfiguration).getContentStreamURL();
        if (((CTSAdRequestConfiguration)this.requestConfiguration).getEncryptionTypeForContentStreamURL() ==
                IConstants.CTSUrlEncryptionType.CTS_URL_ENCRYPTION_TYPE_NONE) {
            globalParams.put("_fw_lpu", sourceURL);
        } else {
            globalParams.put("_fw_slpu", sourceURL);
        }
        if (!TextUtils.isEmpty(this.visitor.ipV4Address)) {
            globalParams.put("ip", this.visitor.ipV4Address);
        }
        // The debug flag is added only when the logger level equals 3.
        if(Logger.getLogLevel() == 3) {
            globalParams.put("debug", "true");
        }
        Date overrideDate = ((CTSAdRequestConfiguration)this.requestConfiguration).getDate();
        if (overrideDate != null) {
            globalParams.put("date", Long.toString(overrideDate.getTime()));
        }

        logger.debug("Global parameters for CTS:" + globalParams.toString());
        
        String urlWithoutExtension = this.serverUrl + "/ad/" + ((CTSAdRequestConfiguration) this.requestConfiguration).getAccountPid() +
                "/" + ((CTSAdRequestConfiguration) this.requestConfiguration).getAccountId();
        
        
        // Both URLs use the same skip flag and parameters, so they differ only in extension; note
        // that "nw" comes from the ad manager's network id.
        Boolean skipAdSelection = this.capabilities.getCapability("skipsAdSelection")  == IConstants.CapabilityStatus.ON;
        this.streamURL = signURL(this.adRequest.toTypeBUrl(urlWithoutExtension + ".m3u8", skipAdSelection, globalParams));
        this.metadataURL = signURL(this.adRequest.toTypeBUrl(urlWithoutExtension + ".meta", skipAdSelection, globalParams));

        logger.debug("Stream URL:" + this.streamURL);
        logger.debug("Metadata URL:" + this.metadataURL);
    }
    
    /**
     * Replaces the shared loader with one wired to the token listeners and records the start time
     * before loading, so the metadata timeout also counts the token request.
     */
    protected void fetchSyncingToken() {
        String url = this.serverUrl + "/s";

        URLRequest urlRequest = new URLRequest(url, getUserAgent(), URLRequest.Method.GET, "text/plain", null);
        requestLoader = new URLLoader();
        requestLoader.addEventListener("URLLoader.Load.Complete", this.syncingTokenCompleteListener);
        requestLoader.addEventListener("URLLoader.Load.Error", this.syncingTokenFailedListener);

        this.timeWhenLoadingSyncingToken = System.currentTimeMillis();
        requestLoader.load(urlRequest, this.timeoutSeconds);
    }
    
    /**
     * A failure uses the same "requestComplete" event type as a success; listeners tell them apart
     * by the "success" field.
     */
    protected void notifyRequestFailureWithError(String error) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("message", error);
        data.put("success", "false");
        Event event = new Event("requestComplete", data);

        dispatchEvent(event);
    }

    @Override
    public void submitRequestWithConfiguration(AdRequestConfiguration requestConfiguration, double timeoutSeconds) {
        // A null configuration does not use up this context's single submission.
        if(requestConfiguration == null) {
            logger.warn("Cannot submit ad request with an empty configuration.");
            return;
        }
        
        // The flag is set before the checks below, so a failed cast or an empty stream URL still
        // uses up the one allowed submission.
        if(this.requestSubmitted) {
            logger.warn("Each AdContext instance can only submit ad request once.");
            return;
        }
        
        this.requestSubmitted = true;

        // A zero or negative timeout becomes 5 seconds.
        this.timeoutSeconds = timeoutSeconds > 0.0 ? timeoutSeconds : 5.0;

        // The server is applied before the cast, so a null server URL keeps the one chosen by the
        // constructor.
        this.setServer(requestConfiguration.getServerURL());

        // A configuration of the wrong type ends the call here without dispatching any event.
        try {
            this.requestConfiguration = (CTSAdRequestConfiguration)requestConfiguration;
        } catch (ClassCastException e) {
            logger.warn("The request configuration is not an instance of the CTSAdRequestConfiguration. Cannot submit request.");
            return;
        }
        
        // Setup runs only after the cast succeeds, because it reads the stored configuration.
        this.setupRequestWithConfiguration(requestConfiguration);
        // requestInitiated always comes before the outcome; an empty stream URL is reported at
        // once as a failed requestComplete.
        dispatchEvent(new Event("requestInitiated"));

        // Get Content Stream URL from request configuration
        String contentStreamURL = ((CTSAdRequestConfiguration)this.requestConfiguration).getContentStreamURL();
        if (contentStreamURL != null && !contentStreamURL.isEmpty()) {
            this.fetchSyncingToken();
        } else {
            this.notifyRequestFailureWithError("Content stream URL provided is empty");
        }

    }
    
    /**
     * The loader's "message" entry carries the response body.
     */
    private IEventListener syncingTokenCompleteListener = new IEventListener() {
        @Override
        public void run(IEvent event) {
            HashMap<String, Object> eventData = event.getData();
            String response = (String)eventData.get("message");
            parseSyncingTokenFromJSONResponse(response);
        }
    };
    
    private IEventListener syncingTokenFailedListener = new IEventListener() {
        @Override
        public void run(IEvent event) {
            HashMap<String, Object> eventData = event.getData();
            String message = (String)eventData.get("message");
            logger.debug("Failed to get CTS syncing token: " + message);
            notifyRequestFailureWithError("Failed to get CTS syncing token: " + message);
        }
    };
    
    /**
     * A missing "sid" field raises JSONException and is reported as a failure, just like malformed
     * JSON.
     */
    protected void parseSyncingTokenFromJSONResponse(String response) {
        try
        {
            JSONObject json = new JSONObject(response);
            String token = json.getString("sid");
            this.syncingToken = token; // Save the syncing token
            if (StringUtils.isBlank(token)) {
                notifyRequestFailureWithError("CTS syncing token is empty");
            } else {
                // Send request to get metadata.
                double remainingTimeOut = this.timeoutSeconds - ((System.currentTimeMillis() - this.timeWhenLoadingSyncingToken) / 1000.0);
                this.fetchMetadata(remainingTimeOut);
            }
        } catch (JSONException e) {
            logger.warn("Failed to parse CTS syncing token from JSON response", e);
            notifyRequestFailureWithError("Failed to parse CTS syncing token from JSON response:" + e.toString());
        }
    }
    
    /**
     * buildRequest reads the token just stored, so this must run after the token is parsed; a
     * fresh loader replaces the token loader.
     */
    protected void fetchMetadata(double timeout) {
        URLRequest urlRequest = buildRequest();
        requestLoader = new URLLoader();
        requestLoader.addEventListener("URLLoader.Load.Complete", this.metadataCompleteListener);
        requestLoader.addEventListener("URLLoader.Load.Error", this.metadataFailedListener);
        requestLoader.load(urlRequest, timeout);
    }
    
    /**
     * The order matters: the response is parsed into slots, segments are built from those slots,
     * completion is announced, renderers are registered, and only then does polling begin, because
     * position lookups walk the segment list.
     */
    private IEventListener metadataCompleteListener = new IEventListener() {
        @Override
        public void run(IEvent event) {
            HashMap<String, Object> eventData = event.getData();
            String response = (String)eventData.get("message");
            logger.debug("Received CTS metadata:\n" + response);
            parseCTSMetadata(response);
            setupCTSSegments();
            notifyRequestComplete();
            addRenderer("class://tv.freewheel.renderers.metrics.MetricsRenderer", "video", null,
                    "application/x-mpegURL", null, "None", null);
            addRenderer("class://tv.freewheel.renderers.image.ImageRenderer", "still-image", null,
                    "image/png, image/jpg, image/jpeg, image/gif", null, "None", null);
            addRenderer("class://tv.freewheel.renderers.html.HTMLRenderer", null, null,
                    "text/html,text/html_doc_ref", null, "None", null);
            observeStreamPlayback();
        }
    };

    private IEventListener metadataFailedListener = new IEventListener() {
        @Override
        public void run(IEvent event) {
            HashMap<String, Object> eventData = event.getData();
            String message = (String)eventData.get("message");
            logger.debug("Failed to get CTS metadata: " + message);
            notifyRequestFailureWithError("Failed to get CTS metadata: " + message);
        }
    };

    /**
     * The body is split on newlines, and the resulting line objects are handed to the response,
     * which fills in the slots.
     */
    public void parseCTSMetadata(String response) {
        String[] lines = response.split("\n");
        List<CTSMetadataLine> metadataLines = CTSMetadataLine.createLineArrayFromMetadata(lines);
        getCTSAdResponse().parseCTSMetadata(metadataLines);
    }

    public CTSAdResponse getCTSAdResponse() {
        return (CTSAdResponse)adResponse;
    }

    /**
     * Slot time positions are in content time, so the sum of earlier ad durations is added to
     * place each slot in stream time. For example, with slots at 0 s (30 s long) and 600 s (60 s
     * long) and 1200 s of content, the result is ad 0–30, content 30–630, ad 630–690, and content
     * 690–1290.
     */
    private void setupCTSSegments() {
        this.logger.debug("Set up CTS segments");

        double totalStreamTimePositionOffset = 0.0;
        double previousStreamTimePosition = 0.0;

        List<ISlot> rawSlots = getTemporalSlots();
        int slotCount = getTemporalSlots().size();

        for (int i = 0; i < slotCount; ++i) {
            Slot slot = (Slot)rawSlots.get(i);

            // Non-linear slots get no segment and add nothing to the offset.
            if (slot.isLinear()) {
                logger.debug("Handling slot: " + slot.toString() + " with time position " + slot.getTimePosition() + " and duration " + slot.getTotalDuration());

                double slotStartTimePosition = slot.getTimePosition() + totalStreamTimePositionOffset;
                double slotEndTimePosition = slot.getTimePosition() + totalStreamTimePositionOffset + slot.getTotalDuration();

                // A content segment is added only when there is a gap; a slot at the very start,
                // like a preroll, gets none before it.
                if (slotStartTimePosition - previousStreamTimePosition > 0) {
                    CTSSegment segment = new CTSSegment();
                    segment.setSlot(null);
                    segment.setStartTimePositionInStream(previousStreamTimePosition);
                    segment.setEndTimePositionInStream(slotStartTimePosition);
                    this.segments.add(segment);
                }

                CTSSegment adSegment = new CTSSegment();
                adSegment.setSlot(slot);
                adSegment.setStartTimePositionInStream(slotStartTimePosition);
                adSegment.setEndTimePositionInStream(slotEndTimePosition);
                totalStreamTimePositionOffset += slot.getTotalDuration();

                this.segments.add(adSegment);
                previousStreamTimePosition = adSegment.getEndTimePositionInStream();

                // The trailing content segment is added only when the last temporal slot is linear
                // and lies before the end of the content. A postroll placed at the content end
                // therefore gets no content segment after it.
                if (i == rawSlots.size() - 1 && slot.getTimePosition() < getCTSAdResponse().totalContentTimePosition) {
                    CTSSegment nonAdSegment = new CTSSegment();
                    nonAdSegment.setSlot(null);
                    nonAdSegment.setStartTimePositionInStream(previousStreamTimePosition);
                    nonAdSegment.setEndTimePositionInStream(getCTSAdResponse().totalContentTimePosition + totalStreamTimePositionOffset);
                    this.segments.add(nonAdSegment);
                }
            }
        }

        logger.debug("CTS Segments: " + this.segments.toString());
    }

    /**
     * Set delegate. The delegate could handle player related command and player information request.
     * 
     * @param delegate
     */
    @Override
    public void setDelegate(ICTSDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The player should set the content time position, so that the ad context could adjust/synchronize the ad playback.
     * Setting the time position also triggers the segment transition.
     * 
     * @param currentPositionInMilliseconds
     */

    public void onContentTimePositionReceived(long currentPositionInMilliseconds) {
        // Negative readings are dropped and leave the previous position unchanged.
        if (currentPositionInMilliseconds < 0) {
            logger.error("Invalid time position " + currentPositionInMilliseconds + ". Ignore.");
            return;
        } else {
            logger.verbose("Current position:" + currentPositionInMilliseconds + "; Previous position: " + this.previousTimePosition);

            // A repeated non-zero reading while playing counts as a pause, and the segment lookup
            // is skipped; a repeated zero at startup does not count as a pause.
            if ((currentPositionInMilliseconds == this.previousTimePosition) && currentPositionInMilliseconds > 0 && !streamPaused) {
                onStreamPaused();
                return;
            }
            if (currentPositionInMilliseconds > this.previousTimePosition && streamPaused) {
                onStreamResumed();
            } else if (currentPositionInMilliseconds < this.previousTimePosition) {
                logger.debug("Stream is seeking backwards. Ignore.");
                return;
            }
        }
        
        // Segments are in seconds, while the player reports milliseconds.
        double timePosition = currentPositionInMilliseconds / 1000.0;
        for (CTSSegment segment : this.segments) {
            // Segments are treated as (start, end], so 30.0 s belongs to the segment ending at 30
            // and 30.001 s to the next one; a position of exactly 0 matches no segment.
            if (timePosition <= segment.getEndTimePositionInStream() && timePosition > segment.getStartTimePositionInStream()) {
                // Time position falls into this segment
                // The time position the user wants to play doesn't change.
                if (this.currentSegment == segment) {
                    logger.debug("Same segment. Ignore.");
                    break;
                }

                // The segment changes or the video is the first time to be played.
                // The previous segment exists. Stop the previous slot.
                if (this.currentSegment != null && this.currentSegment.getSlot() != null) {
                    this.currentSegment.getSlot().stop();
                }

                // Set the video state to PAUSED if it's a mid-roll.
                // Set the video state to COMPLETE if it's a postroll.
                // Set the video state to PLAYING when it comes to next segment.
                Slot slot = segment.getSlot();
                // Ad segments other than postrolls and midrolls, such as prerolls, leave the video
                // state as it is.
                if (slot != null) {
                    if (slot.timePositionClass == IConstants.TimePositionClass.POSTROLL) {
                        logger.debug("A postroll has started. Set the video state to completed.");
                        setVideoState(IConstants.VideoState.COMPLETED);
                    } else if(slot.timePositionClass == IConstants.TimePositionClass.MIDROLL) {
                        logger.debug("A midroll has started. Set the video state to paused.");
                        setVideoState(IConstants.VideoState.PAUSED);
                    }
                } else {
                    setVideoState(IConstants.VideoState.PLAYING);
                }

                // Play the current slot.
                this.currentSegment = segment;
                if (this.currentSegment.getSlot() != null) {
                    this.currentSegment.getSlot().play();
                }
                break;
            }
        }

        // Save the previous time position.
        this.previousTimePosition = currentPositionInMilliseconds;

        // Update slot progress
        if (this.currentSegment != null && this.currentSegment.getSlot() != null) {
            HashMap<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("TIME_POSITION", timePosition);
            dispatchEvent(new Event("EVENT_PRORESS_UPDATE", eventData));
        }
    }

    /**
     * Needs an attached activity; the handler is created inside runOnUiThread, so it binds to the
     * main thread's looper and the polling runs there.
     */
    public void observeStreamPlayback() {
        logger.debug("OnStreamStarted");
        // Observe the current content playback time.
        // The player will send us the current content time position.
        if (getActivity() == null) {
            logger.warn("No activity attached. Cannot observe stream playback.");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentProgressHandler = new Handler();
                startContentPoller();
            }
        });
    }

    /**
     * Without an activity nothing is posted, so a poller that is running keeps running.
     */
    public void onStreamStopped() {
        logger.debug("OnStreamStopped");
        // Stop observing the current content playback time.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopContentPoller();
                }
            });
        }
    }

    /**
     * The player should notify us if it's paused/stopped.
     */
    public void onStreamPaused() {
        logger.debug("onStreamPaused");
        // Pause.
        streamPaused = true;

        if (this.currentSegment == null) {
            logger.debug("CTS current Segment is empty. Ignore pause.");
        } else if (this.currentSegment.getSlot() != null) {
            logger.debug("Pausing current slot");
            this.currentSegment.getSlot().pause();
        } else {
            logger.debug("Setting video state to paused");
            setVideoState(IConstants.VideoState.PAUSED);
        }
    }

    /**
     * Mirrors onStreamPaused: a slot in the current segment is resumed, and a content segment sets
     * the video state to playing.
     */
    public void onStreamResumed() {
        logger.debug("onStreamResumed");
        streamPaused = false;

        if (this.currentSegment == null) {
            logger.debug("CTS current segment is empty. Ignore resume.");
        } else if (this.currentSegment.getSlot() != null) {
            logger.debug("Resuming current slot");
            this.currentSegment.getSlot().resume();
        } else {
            logger.debug("Setting video state to playing");
            setVideoState(IConstants.VideoState.PLAYING);
        }
    }

    /**
     * Posts itself again every 250 ms whether or not a delegate is set, so polling continues until
     * stopContentPoller removes it; the player volume is copied to the ads on each tick.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Call player delegate to get current position.
            if (delegate != null) {
                long currentTimePosition = delegate.getCurrentTimePosition();
                logger.debug("Current time position: " + currentTimePosition);
                onContentTimePositionReceived(currentTimePosition);
                // Get the player volume
                setAdVolume(delegate.getPlayerVolume());
            }
            // Schedule another refresh
            contentProgressHandler.postDelayed(this, 250);
        }
    };


    /**
     * The first poll runs 250 ms after this call, not immediately.
     */
    private void startContentPoller() {
        if (contentProgressHandler != null) {
            contentProgressHandler.postDelayed(runnable, 250);
        }
    }

    /**
     * Removing the callbacks cancels the pending post, and because each tick reposts itself, this
     * stops the loop.
     */
    private void stopContentPoller() {
        if (contentProgressHandler != null) {
            contentProgressHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Polling is stopped before the base context is disposed, so no tick runs against a disposed
     * context.
     */
    @Override
    public void dispose() {
        onStreamStopped();
        super.dispose();
    }
    
    private String signURL(String urlString) {
        // Signing is not implemented; the URL is returned unchanged.
        return urlString;
    }
}
