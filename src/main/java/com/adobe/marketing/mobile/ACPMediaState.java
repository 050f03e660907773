/*
 * Keeps a snapshot of values gathered from the configuration, identity, analytics and audience
 * shared states. updateCopyWithStates never changes the receiver on its main path; it copies the
 * snapshot, applies the keys found in one module's data, and returns the copy. A holder such as
 * ACPMediaMobileServices then replaces its reference under a lock, and readers keep a consistent
 * view. getMediaConfig turns the media settings into a string map, and the short getters expose
 * single values.
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;

/**
 * Maintains the state held by MediaCollection module.
 */
class ACPMediaState {
    /**
     * Core property
     */
    MobilePrivacyStatus privacy;
    /**
     * No branch of updateCopyWithStates sets this, so it stays true unless assigned directly, and
     * getMediaConfig reports "true" for global.ssl.
     */
    boolean ssl = true;

    /**
     * Identity property
     */
    String marketingCloudOrgId;
    /**
     * Filled only from the identity state; each stays null until that state carries its key.
     */
    String locationHint;
    String blob;
    String marketingCloudVisitorId;
    String visitorId;

    /**
     * Analytics property
     */
    String analyticsRsid;
    String analyticsTrackingServer;
	String analyticsVisitorId;

    /**
     * Audience property
     */
    String dpid;
    String dpuuid;

	/**
	 * Media configuration properties
	 */
	String mediaTrackingServer;
	String mediaChannel;
	String mediaOvp;
	String mediaPlayerName;
	String mediaAppVersion;
	/**
	 * Starts false and is reported as "false" by getMediaConfig until configuration supplies the
	 * key.
	 */
	boolean mediaDebugLogging;

    public ACPMediaState() {
        // Starting at UNKNOWN rather than null lets privacy checks compare before any
        // configuration arrives. ACPMediaMobileServices.isOptedOut treats this as opted out until
        // "optedin" is read.
        privacy = MobilePrivacyStatus.UNKNOWN;
    }

    /**
     * Snapshot copy of this {@code ACPMediaState} object
     *
     * @return a copy of this object
     */
    public ACPMediaState copy() {
        // The constructor sets privacy to UNKNOWN and the next line overwrites it, so the copy
        // matches this object in every field; strings are shared by reference.
        ACPMediaState copy = new ACPMediaState();
        copy.privacy = privacy;
        copy.ssl = ssl;
        copy.marketingCloudOrgId = marketingCloudOrgId;
        copy.locationHint = locationHint;
        copy.blob = blob;
        copy.marketingCloudVisitorId = marketingCloudVisitorId;
        copy.visitorId = visitorId;
        copy.analyticsRsid = analyticsRsid;
        copy.analyticsTrackingServer = analyticsTrackingServer;
        copy.analyticsVisitorId = analyticsVisitorId;
        copy.dpid = dpid;
        copy.dpuuid = dpuuid;
        copy.mediaTrackingServer = mediaTrackingServer;
        copy.mediaChannel = mediaChannel;
        copy.mediaOvp = mediaOvp;
        copy.mediaPlayerName = mediaPlayerName;
        copy.mediaAppVersion = mediaAppVersion;
        copy.mediaDebugLogging = mediaDebugLogging;

        return copy;
    }

    /**
     * Returns a copy of the current {@code ACPMediaState} updated with the given shared state.
     * <p>
     * Various properties are updated from the given {@code EventData} depending on the shared module details.
     * Eg. The Configuration SharedState's data is read with keys
     * contained within {@code ACPMediaConstants.Core}, {@code ACPMediaConstants.Analytics} and {@code ACPMediaConstants.Media}
     *
     * @param eventData       The Shared state {@code EventData} containing module specific details
     * @param sharedStateName The name of the shared state that is updated, for which {@code eventData} is the data for
     * @return the updated copy, or this {@code ACPMediaState} if either argument is null
     */
    ACPMediaState updateCopyWithStates(final EventData eventData, final String sharedStateName) {
        // A null argument returns this same object rather than a copy, so a caller that swaps in
        // the result simply keeps its current state.
        if (eventData == null || sharedStateName == null) {
            return this;
        }

        // Writes go to the copy, so the receiver, which other readers may still hold, is left
        // untouched.
        ACPMediaState copy = copy();

        // The state name picks exactly one branch by exact string match; an unrecognised name
        // falls through and returns an unchanged copy.
        if (sharedStateName.equals(ACPMediaConstants.Core.CONFIG_MODULE_NAME)) {
            // Each key is checked first, so a key missing from this update keeps the value from
            // earlier updates; a present key always overwrites, even with the fallback value.
            if (eventData.containsKey(ACPMediaConstants.Core.CONFIG_GLOBAL_PRIVACY)) {
                // The fallback is an empty string, not null, because stringToMobilePrivacyStatus
                // calls equals on its argument; an empty string maps to UNKNOWN.
                copy.privacy =
                        stringToMobilePrivacyStatus(eventData.optString(ACPMediaConstants.Core.CONFIG_GLOBAL_PRIVACY,
                                ""));
            }

            if (eventData.containsKey(ACPMediaConstants.Core.CONFIG_EXPERIENCE_CLOUD_ORGID)) {
                copy.marketingCloudOrgId =
                        eventData.optString(ACPMediaConstants.Core.CONFIG_EXPERIENCE_CLOUD_ORGID, null);
			}
			// The report suite and analytics tracking server come from the configuration state,
			// not from the analytics module's own state.
			if (eventData.containsKey(ACPMediaConstants.Analytics.CONFIG_RSID)) {
				copy.analyticsRsid = eventData.optString(ACPMediaConstants.Analytics.CONFIG_RSID, null);
			}
        
			if (eventData.containsKey(ACPMediaConstants.Analytics.CONFIG_TRACKING_SERVER)) {
				copy.analyticsTrackingServer = eventData.optString(ACPMediaConstants.Analytics.CONFIG_TRACKING_SERVER, null);
			}
			if (eventData.containsKey(ACPMediaConstants.Media.CONFIG_TRACKING_SERVER)) {
				copy.mediaTrackingServer = eventData.optString(ACPMediaConstants.Media.CONFIG_TRACKING_SERVER, null);
            }
			if (eventData.containsKey(ACPMediaConstants.Media.CONFIG_CHANNEL)) {
				copy.mediaChannel = eventData.optString(ACPMediaConstants.Media.CONFIG_CHANNEL, null);
			}
			if (eventData.containsKey(ACPMediaConstants.Media.CONFIG_OVP)) {
				copy.mediaOvp = eventData.optString(ACPMediaConstants.Media.CONFIG_OVP, null);
			}
			if (eventData.containsKey(ACPMediaConstants.Media.CONFIG_PLAYER_NAME)) {
				copy.mediaPlayerName = eventData.optString(ACPMediaConstants.Media.CONFIG_PLAYER_NAME, null);
			}
			if (eventData.containsKey(ACPMediaConstants.Media.CONFIG_APP_VERSION)) {
				copy.mediaAppVersion = eventData.optString(ACPMediaConstants.Media.CONFIG_APP_VERSION, null);
			}
			if (eventData.containsKey(ACPMediaConstants.Media.CONFIG_DEBUG_LOGGING)) {
				// Read as a boolean with false as the fallback, unlike the string settings above.
				copy.mediaDebugLogging = eventData.optBoolean(ACPMediaConstants.Media.CONFIG_DEBUG_LOGGING, false);
			}
        } else if (sharedStateName.equals(ACPMediaConstants.Identity.MODULE_NAME)) {
            // Identity data supplies the location hint, blob and marketing cloud visitor id; the
            // org id is not read here but from configuration.
            if (eventData.containsKey(ACPMediaConstants.Identity.SHARED_STATE_LOCATION_HINT)) {
                copy.locationHint = eventData.optString(ACPMediaConstants.Identity.SHARED_STATE_LOCATION_HINT, null);
            }

            if (eventData.containsKey(ACPMediaConstants.Identity.SHARED_STATE_BLOB)) {
                copy.blob = eventData.optString(ACPMediaConstants.Identity.SHARED_STATE_BLOB, null);
            }

            if (eventData.containsKey(ACPMediaConstants.Identity.SHARED_STATE_MARKETING_VISITOR_ID)) {
                copy.marketingCloudVisitorId =
                        eventData.optString(ACPMediaConstants.Identity.SHARED_STATE_MARKETING_VISITOR_ID, null);
			}
		} else if (sharedStateName.equals(ACPMediaConstants.Analytics.MODULE_NAME)) {
			// Analytics data supplies only the two visitor ids.
			if (eventData.containsKey(ACPMediaConstants.Analytics.SHARED_STATE_ANALYTICS_VISITOR_ID)) {
				copy.analyticsVisitorId =
						eventData.optString(ACPMediaConstants.Analytics.SHARED_STATE_ANALYTICS_VISITOR_ID, null);
			}
			if (eventData.containsKey(ACPMediaConstants.Analytics.SHARED_STATE_VISITOR_ID)) {
				copy.visitorId =
						eventData.optString(ACPMediaConstants.Analytics.SHARED_STATE_VISITOR_ID, null);
            }
        } else if (sharedStateName.equals(ACPMediaConstants.Audience.MODULE_NAME)) {
            // Audience data fills dpid and dpuuid, each only when its key is present.
            if (eventData.containsKey(ACPMediaConstants.Audience.SHARED_STATE_DPID)) {
                copy.dpid = eventData.optString(ACPMediaConstants.Audience.SHARED_STATE_DPID, null);
            }

            if (eventData.containsKey(ACPMediaConstants.Audience.SHARED_STATE_DPUUID)) {
                copy.dpuuid = eventData.optString(ACPMediaConstants.Audience.SHARED_STATE_DPUUID, null);
            }
        }
        return copy;
    }

    /**
     * Converts the media related information stored in this {@code ACPMediaState} to a {@code HashMap<String, String>}
     *
     * @return {@code HashMap<String, String>} containing the media configuration
     */
    public HashMap<String, String> getMediaConfig() {
        // Only non-null media strings are added, while debug logging and ssl are always added as
        // "true" or "false". A fresh state yields just media.debugLogging="false" and
        // global.ssl="true".
        HashMap<String, String> config = new HashMap<String, String>();
        if (this.mediaTrackingServer != null) {
            config.put(ACPMediaConstants.Media.CONFIG_TRACKING_SERVER, this.mediaTrackingServer);
        }

		if (this.mediaChannel != null) {
			config.put(ACPMediaConstants.Media.CONFIG_CHANNEL, this.mediaChannel);
		}
		if (this.mediaAppVersion != null) {
			config.put(ACPMediaConstants.Media.CONFIG_APP_VERSION, this.mediaAppVersion);
		}
		if (this.mediaPlayerName != null) {
			config.put(ACPMediaConstants.Media.CONFIG_PLAYER_NAME, this.mediaPlayerName);
		}
		if (this.mediaOvp != null) {
			config.put(ACPMediaConstants.Media.CONFIG_OVP, this.mediaOvp);
        }
		config.put(ACPMediaConstants.Media.CONFIG_DEBUG_LOGGING, String.valueOf(this.mediaDebugLogging));

        config.put(ACPMediaConstants.Core.CONFIG_GLOBAL_SSL, String.valueOf(this.ssl));

        return config;
    }

    /**
     * Plain accessors used by ACPMediaMobileServices to build heartbeat config and answer identity
     * queries; each returns the field as stored, possibly null.
     */
    String getMediaTrackingServer() { return mediaTrackingServer; }
    String getMediaChannel() { return mediaChannel; }
    String getMediaOVP() { return mediaOvp; }
    String getMediaPlayerName() { return mediaPlayerName; }
    String getMediaAppVersion() { return mediaAppVersion; }
    boolean isMediaDebugLoggingEnabled() { return mediaDebugLogging; }
    String getMcOrgId() { return marketingCloudOrgId; }
    String getAnalyticsRsid() { return analyticsRsid; }
    String getAnalyticsTrackingServer() { return analyticsTrackingServer; }
    MobilePrivacyStatus getPrivacyStatus() { return privacy; }
    String getVid() { return visitorId; }
    String getBlob() { return blob; }
    String getLocHint() { return locationHint; }
    String getMcid() { return marketingCloudVisitorId; }
    String getAid() { return analyticsVisitorId; }

    /**
     * Converts a String to a MobilePrivacyStatus
     *
     * @param privacyString String name of the privacy status.
     * @return A MobilePrivacyStatus that represents the String
     */
    private MobilePrivacyStatus stringToMobilePrivacyStatus(final String privacyString) {
        // Matching is exact and case-sensitive: "optedin" gives OPT_IN, "optedout" gives OPT_OUT,
        // and anything else, such as "OptedIn" or "optunknown", gives UNKNOWN.
        if (privacyString.equals("optedin")) {
            return MobilePrivacyStatus.OPT_IN;
        } else if (privacyString.equals("optedout")) {
            return MobilePrivacyStatus.OPT_OUT;
        } else {
            return MobilePrivacyStatus.UNKNOWN;
        }
    }
}
