package com.adobe.marketing.mobile;

import com.adobe.primetime.va.plugins.aa.IAdobeMobileServices;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * VHL uses this class to get extra data for our media heartbeats
 */
final class ACPMediaMobileServices implements IAdobeMobileServices {

	private ACPMediaState mediaState = new ACPMediaState();
	/**
	 * Starts true and nothing in this class assigns it, so getMediaConfig and getUseSSL both
	 * report SSL on.
	 */
	private boolean ssl = true;

	/**
	 * Forwards shared state changes to the held media state.
	 * @param stateOwner name of the module whose shared state changed
	 * @param data the changed shared state data
	 */
	public synchronized void notifyMobileStateChanges(final String stateOwner, final EventData data) {
		// Synchronized like the getters, so a state change never interleaves with a read of the
		// held media state.
		mediaState = mediaState.updateCopyWithStates(data, stateOwner);
	}

	/**
	 * Builds a new config on each call, so a caller can change the returned object without
	 * touching this instance.
	 */
	public synchronized MediaHeartbeatConfig getMediaConfig() {

		// NOTE: if we are somehow ready for tracking this module will always have the following settings
		// with valid values. 

		MediaHeartbeatConfig config = new MediaHeartbeatConfig();
		config.trackingServer = mediaState.getMediaTrackingServer();
		config.channel = mediaState.getMediaChannel();
		config.ovp = mediaState.getMediaOVP();
		config.playerName = mediaState.getMediaPlayerName();
		config.appVersion = mediaState.getMediaAppVersion();
		config.debugLogging = mediaState.isMediaDebugLoggingEnabled();
		config.ssl = this.ssl;

		return config;
	}

    /**
    * The media module is ready for tracking if it is configured with valid 
    * SC & MC orgid and rsid and tracking server
    * @return true if the media module is ready for tracking
    */
    public synchronized boolean readyForTracking() {
		// NOTE: this is to check - if this is false, probably don't track media.
        
        return mediaState.getMcOrgId() != null &&
            mediaState.getAnalyticsRsid() != null &&
            mediaState.getAnalyticsTrackingServer() != null &&
            mediaState.getMediaTrackingServer() != null;
    }

	@Override
    public synchronized boolean getUseSSL() {
        return ssl;
	}

	@Override
    public synchronized boolean isOptedOut() {
        // Only an explicit OPT_IN counts as opted in. UNKNOWN and OPT_OUT both report opted out.
        return mediaState.getPrivacyStatus() != MobilePrivacyStatus.OPT_IN;
	}
    
	@Override
    public synchronized String getReportSuiteIDs() {
        return mediaState.getAnalyticsRsid();
	}

	@Override
    public synchronized String getSCTrackingServer() {
        return mediaState.getAnalyticsTrackingServer();
	}

	@Override
    public synchronized String getVisitorID() {
        return mediaState.getVid();
	}

	@Override
    public synchronized String getMarketingCloudOrgID() {
        return mediaState.getMcOrgId();
	}

	@Override
    public synchronized String getAnalyticsParameterBlob() {
        return mediaState.getBlob();
	}

	@Override
    public synchronized String getAnalyticsParameterLocationHint() {
        return mediaState.getLocHint();
	}

	@Override
    public synchronized String getMarketingCloudVisitorID() {
        return mediaState.getMcid();
	}

	@Override
    public synchronized String getAnalyticsVisitorID() {
        return mediaState.getAid();
	}

	@Override
    public synchronized String getDpuuid() {
        return null;
    }

	@Override
    public synchronized String getDpid() {
        return null;
	}
    
	@Override
	public void trackAction(String action, Map<String, Object> contextData) {
        // Values are flattened to strings for MobileCore.trackAction. Strings pass through and
        // other objects go through String.valueOf, so 3 becomes "3" and true becomes "true". Null
        // values are dropped, so their keys are absent from the tracked data.
        Map<String, String> stringContext = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : contextData.entrySet()) {
            if (entry.getValue() instanceof String) {
                stringContext.put(entry.getKey(), (String)entry.getValue());
            } else if (entry.getValue() != null) {
                stringContext.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        MobileCore.trackAction(action, stringContext);
	}
}
