// Stand-in for FreeWheel AdManager's AdContext (an ad service, not rebuilt): answers a request itself with the slots asked for; superclass of CTSAdContext.
package tv.freewheel.ad;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.slot.Slot;
import tv.freewheel.utils.Logger;
import tv.freewheel.utils.URLLoader;
import tv.freewheel.utils.URLRequest;
import tv.freewheel.utils.events.Event;
import tv.freewheel.utils.events.EventDispatcher;

/** A request is not sent: it completes on the main looper with one slot for each slot its configuration asks for. */
public class AdContext extends EventDispatcher implements IAdContext {
    private static final IConstants CONSTANTS = new IConstants() {
        public String EVENT_REQUEST_COMPLETE() { return "requestComplete"; }
        public String EVENT_SLOT_STARTED() { return "slotStarted"; }
        public String EVENT_SLOT_ENDED() { return "slotEnded"; }
        public String EVENT_REQUEST_CONTENT_VIDEO_PAUSE() { return "requestContentVideoPause"; }
        public String EVENT_REQUEST_CONTENT_VIDEO_RESUME() { return "requestContentVideoResume"; }
        public String INFO_KEY_SUCCESS() { return "success"; }
        public String INFO_KEY_SLOT_CUSTOM_ID() { return "customId"; }
        public String ADUNIT_PREROLL() { return "preroll"; }
    };

    protected final AdManager adManager;
    protected String serverUrl;
    protected int networkId;
    protected final Logger logger = new Logger(getClass().getSimpleName());
    protected AdResponse adResponse;
    protected final Capabilities capabilities;
    protected AdRequestConfiguration requestConfiguration;
    protected final Visitor visitor;
    protected AdRequest adRequest;
    protected URLLoader requestLoader;
    protected boolean requestSubmitted;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;

    public AdContext(AdManager adManager) {
        this.adManager = adManager;
        this.serverUrl = adManager.serverUrl;
        this.networkId = adManager.networkId;
        this.capabilities = new Capabilities();
        this.visitor = new Visitor();
        this.adResponse = new AdResponse(this);
    }

    /** A fresh context under the same manager, server, network, capabilities, visitor and activity. */
    public AdContext(AdContext adContext) {
        this.adManager = adContext.adManager;
        this.serverUrl = adContext.serverUrl;
        this.networkId = adContext.networkId;
        this.capabilities = new Capabilities();
        this.capabilities.values.putAll(adContext.capabilities.values);
        this.visitor = adContext.visitor;
        this.activity = adContext.activity;
        this.adResponse = new AdResponse(this);
    }

    public void setServer(String serverUrl) {
        if (serverUrl != null) {
            this.serverUrl = serverUrl;
        }
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void setActivityState(IConstants.ActivityState state) {
        logger.debug("Activity state: " + state);
    }

    @Override
    public void registerVideoDisplayBase(FrameLayout videoDisplayBase) {
        logger.debug("Video display base: " + videoDisplayBase);
    }

    @Override
    public IConstants getConstants() {
        return CONSTANTS;
    }

    @Override
    public void setVideoState(IConstants.VideoState videoState) {
        logger.debug("Video state: " + videoState);
    }

    public void setAdVolume(float volume) {
        logger.verbose("Ad volume: " + volume);
    }

    @Override
    public void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds) {
        // The timeoutSeconds argument is never read, so a request here can never time out. In
        // FreeWheel AdManager, that argument limits how long the ad request may take.
        if (configuration == null) {
            logger.warn("Cannot submit ad request with an empty configuration.");
            return;
        }
        if (requestSubmitted) {
            logger.warn("Each AdContext instance can only submit ad request once.");
            return;
        }
        requestSubmitted = true;
        setServer(configuration.getServerURL());
        setupRequestWithConfiguration(configuration);
        final URLRequest request = buildRequest();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request == null) {
                    notifyRequestFailureWithError("invalid networkId or serverUrl");
                    return;
                }
                logger.debug("Answering the ad request here: " + request.url);
                adResponse.addSlotsAskedFor(requestConfiguration);
                notifyRequestComplete();
            }
        });
    }

    protected void setupRequestWithConfiguration(AdRequestConfiguration configuration) {
        this.requestConfiguration = configuration;
        this.adRequest = new AdRequest(configuration);
    }

    protected URLRequest buildRequest() {
        if (networkId <= 0 || serverUrl == null) {
            logger.error("invalid networkId or serverUrl");
            return null;
        }
        addDPRToAdRequest();
        addLocationToAdRequest();
        HashMap<String, String> globalParams = new HashMap<String, String>();
        globalParams.put("nw", Integer.toString(networkId));
        return new URLRequest(adRequest.toTypeBUrl(serverUrl + "/ad/g/1", false, globalParams), getUserAgent(),
                URLRequest.Method.GET, "text/xml", null);
    }

    protected void notifyRequestComplete() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(CONSTANTS.INFO_KEY_SUCCESS(), "true");
        dispatchEvent(new Event(CONSTANTS.EVENT_REQUEST_COMPLETE(), data));
    }

    protected void notifyRequestFailureWithError(String error) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("message", error);
        data.put(CONSTANTS.INFO_KEY_SUCCESS(), "false");
        dispatchEvent(new Event(CONSTANTS.EVENT_REQUEST_COMPLETE(), data));
    }

    /** Adds the screen's density (device pixel ratio) to the request. */
    protected void addDPRToAdRequest() {
        Resources resources = activity != null ? activity.getResources() : Resources.getSystem();
        adRequest.parameters.put("_fw_dpr", String.valueOf(resources.getDisplayMetrics().density));
    }

    /** The stand-in knows no device location, so the request gets no location parameters. */
    protected void addLocationToAdRequest() {
    }

    protected String getUserAgent() {
        return System.getProperty("http.agent", "Android");
    }

    public void addRenderer(String url, String contentType, String creativeApi, String mimeType, String slotType,
                            String soAdUnit, String parameters) {
        logger.debug("Renderer " + url + " for " + mimeType);
    }

    public List<ISlot> getTemporalSlots() {
        return adResponse.getTemporalSlots();
    }

    @Override
    public List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass) {
        List<ISlot> slots = new ArrayList<ISlot>();
        for (ISlot slot : getTemporalSlots()) {
            if (((Slot) slot).timePositionClass == timePositionClass) {
                slots.add(slot);
            }
        }
        return slots;
    }

    @Override
    public ISlot getSlotByCustomId(String customId) {
        for (ISlot slot : getTemporalSlots()) {
            if (((Slot) slot).getCustomId().equals(customId)) {
                return slot;
            }
        }
        return null;
    }

    /** Stops listening first, so a slot stopped here sends its end to no one. */
    @Override
    public void dispose() {
        removeAllListeners();
        for (ISlot slot : getTemporalSlots()) {
            ((Slot) slot).stop();
        }
        mainHandler.removeCallbacksAndMessages(null);
        activity = null;
    }

    /** Capability switches of a request. */
    protected static final class Capabilities {
        final Map<String, IConstants.CapabilityStatus> values = new HashMap<String, IConstants.CapabilityStatus>();

        public void setCapability(String name, IConstants.CapabilityStatus status) {
            values.put(name, status);
        }

        public IConstants.CapabilityStatus getCapability(String name) {
            return values.get(name);
        }
    }

    /** What the ad server is told about the viewer; the stand-in knows no address. */
    protected static final class Visitor {
        public String ipV4Address;
    }

    /** The request's parameters, written out as a query URL. */
    protected static final class AdRequest {
        final Map<String, String> parameters = new TreeMap<String, String>();

        AdRequest(AdRequestConfiguration configuration) {
            parameters.putAll(configuration.getRequestParameters());
        }

        public String toTypeBUrl(String url, Boolean skipAdSelection, HashMap<String, String> globalParams) {
            Map<String, String> query = new TreeMap<String, String>(globalParams);
            query.putAll(parameters);
            if (Boolean.TRUE.equals(skipAdSelection)) {
                query.put("flag", "skipsAdSelection");
            }
            StringBuilder builder = new StringBuilder(url);
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (entry.getValue() != null) {
                    builder.append(separator).append(entry.getKey()).append('=').append(android.net.Uri.encode(entry.getValue()));
                    separator = '&';
                }
            }
            return builder.toString();
        }
    }
}
