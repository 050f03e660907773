/*
 * Supplies heartbeat-based media trackers. init installs a new ACPMediaMobileServices into
 * MobileServicesFactory, and readiness checks and mobile state changes are delegated to it. Each
 * VHLShim is built from that object's heartbeat config. init must run before the other methods,
 * and shutdown clears the services they rely on.
 */
package com.adobe.marketing.mobile;

import com.adobe.mobile.MobileServicesFactory;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;

import java.util.Map;

class VHLTrackerProvider implements MediaTrackerProviderInterface {

    private ACPMediaMobileServices mobileServices;

    VHLTrackerProvider() {
    }

    @Override
    public boolean init(final PlatformServices ps) {
        // Each init replaces the services object and registers the new one globally, so trackers
        // created afterwards use its config.
        mobileServices = new ACPMediaMobileServices();
        MobileServicesFactory.setMobileService(mobileServices);
        return true;
    }

    @Override
    public boolean shutdown() {
        mobileServices = null;
        return true;
    }

    @Override
    public void notifyMobileStateChanges(final String eventName, final EventData eventData) {
        mobileServices.notifyMobileStateChanges(eventName, eventData);
    }

    @Override
    public boolean isReadyForTracking() {
        return mobileServices.readyForTracking();
    }

    @Override
    public boolean shouldUseForTracking(final Map<String, Variant> config) {
        boolean isDownloadedContent = false;

        // Without this key the content counts as not downloaded, so the provider accepts it.
        if ((config != null) && config.containsKey("config.downloadedcontent")) {
            isDownloadedContent = config.get("config.downloadedcontent").optBoolean(false);
        }

        // Downloaded content is not tracked by this provider
        return !isDownloadedContent;
    }

    @Override
    public MediaTrackerInterface createTracker(final String version, final Map<String, Variant> config) {
        // The heartbeat config comes from the services object, and VHLShim may overwrite its
        // channel.
        final MediaHeartbeatConfig mediaHeartbeatConfig = mobileServices.getMediaConfig();
        return new VHLShim(version, config, mediaHeartbeatConfig);
    }

}
