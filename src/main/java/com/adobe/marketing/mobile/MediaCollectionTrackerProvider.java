/*
 * Supplies trackers for downloaded content. init creates one MediaOfflineService that every
 * tracker from createTracker shares and that receives shared state changes, and shutdown drops it,
 * so those calls work only between init and shutdown.
 */
package com.adobe.marketing.mobile;

import java.util.Map;

class MediaCollectionTrackerProvider implements MediaTrackerProviderInterface {

	private MediaOfflineService mediaOfflineService;

	public MediaCollectionTrackerProvider() {
	}

	@Override
	public boolean init(final PlatformServices platformServices) {
		this.mediaOfflineService = new MediaOfflineService(platformServices);
		return true;
	}

	@Override
	public boolean shutdown() {
		this.mediaOfflineService = null;
		return true;
	}

	@Override
	public void notifyMobileStateChanges(final String sharedStateName, final EventData stateData) {
		this.mediaOfflineService.notifyMobileStateChanges(sharedStateName, stateData);
	}

	@Override
	public boolean shouldUseForTracking(Map<String, Variant> configuration) {
		// Chosen only when config.downloadedcontent is present and reads as true; a null map or a
		// missing key gives false.
		return configuration != null && configuration.containsKey("config.downloadedcontent") 
			? configuration.get("config.downloadedcontent").optBoolean(false) : false;
	}

	@Override
	public MediaTrackerInterface createTracker(String playerId, Map<String, Variant> configuration) {
		return new MediaCollectionTracker(this.mediaOfflineService, configuration);
	}

	@Override
	public boolean isReadyForTracking() {
		return true;
	}
}
