package com.adobe.marketing.mobile;

import com.adobe.primetime.va.simple.MediaHeartbeat;

import java.util.Map;

class VHLHelper {
	/**
	 * Deserialize a media objet from a variant
	 * @param variant
	 * @return mediaObject or null if variant is invalid
	 */
	public static com.adobe.primetime.va.simple.MediaObject deserializeMediaObject(final Variant variant) {
		MediaInfo themedia = MediaInfo.createFromVariant(variant);

		if (themedia == null) {
			return null;
		}

		String name = themedia.getName();
		String id = themedia.getId();
		String streamType = themedia.getStreamType();
		MediaType mType = themedia.getMediaType();

		// Only MediaType.Video maps to Video. Every other media type, including null, becomes
		// Audio.
		MediaHeartbeat.MediaType vaMediaType = MediaHeartbeat.MediaType.Video;
		if (mType == MediaType.Video) {
			vaMediaType = MediaHeartbeat.MediaType.Video;
		} else {
			vaMediaType = MediaHeartbeat.MediaType.Audio;
		}

		com.adobe.primetime.va.simple.MediaObject mediaObject = MediaHeartbeat.createMediaObject(name, id,
				Double.valueOf(themedia.getLength()), streamType, vaMediaType);

		// The resume flag and the preroll wait time travel as extra values on the media object
		// under these keys.
		mediaObject.setValue("resumed", themedia.isResumed());
		mediaObject.setValue("preroll_tracking_waiting_time", themedia.getPrerollWaitTime());

		return mediaObject;
    }

	/**
	 * Deserialize an ad object from a variant
	 * @param variant
	 * @return adobject or null if variant is invalid
	 */
	public static com.adobe.primetime.va.simple.MediaObject deserializeAdObject(final Variant variant) {
		AdInfo adinfo = AdInfo.createFromVariant(variant);
		if (adinfo == null) {
			return null;
		}

		String name = adinfo.getName();
		String id = adinfo.getId();
		long position = adinfo.getPosition();
        double length = adinfo.getLength();

        return MediaHeartbeat.createAdObject(name, id, position, length);
    }

	/**
	 * Deserialize an adBreak object from a variant
	 * @param variant
	 * @return adBreakObject or null if variant is invalid
	 */
	public static com.adobe.primetime.va.simple.MediaObject deserializeAdBreakObject(final Variant variant) {
		AdBreakInfo adBreakInfo = AdBreakInfo.createFromVariant(variant);
		if (adBreakInfo == null) {
			return null;
		}

		String name = adBreakInfo.getName();
		long pos = adBreakInfo.getPosition();
        double startTime = adBreakInfo.getStartTime();

        return MediaHeartbeat.createAdBreakObject(name, pos, startTime);
    }

	/**
	 * Deserialize a chapterObject from a variant
	 * @param variant
	 * @return chapter or null if variant is invalid
	 */
	public static com.adobe.primetime.va.simple.MediaObject deserializeChapterObject(final Variant variant) {
		ChapterInfo chapterInfo = ChapterInfo.createFromVariant(variant);

		if (chapterInfo == null) {
			return null;
		}

		String name = chapterInfo.getName();
		long position = chapterInfo.getPosition();
		double length = chapterInfo.getLength();
		double startTime = chapterInfo.getStartTime();
        return MediaHeartbeat.createChapterObject(name, position, length, startTime);
    }

	/**
	 * Deserialize a quality of service object from a variant.
	 * @param variant
	 * @return quality of service object or null if variant is invalid.
	 */
    public static com.adobe.primetime.va.simple.MediaObject deserializeQoEObject(final Variant variant) {
		QoEInfo qoeinfo = QoEInfo.createFromVariant(variant);
		if (qoeinfo == null) {
			return null;
		}
		// Bitrate and dropped frames are cast to long to fit the createQoSObject signature.
		// Startup time and fps stay double.
		long bitrate = (long)qoeinfo.getBitrate();
		double startup = qoeinfo.getStartupTime();
		double fps = qoeinfo.getFPS();
		long droppedFrames = (long)qoeinfo.getDroppedFrames();

        return MediaHeartbeat.createQoSObject(bitrate, startup, fps, droppedFrames);
    }

	/**
	 * Returns -1.0 whenever the playhead cannot be read: a null variant, a variant that is not a
	 * map, or a map without "time.playhead".
	 */
	public static double deserializePlayhead(final Variant variant) {
		if (variant == null) {
			return -1.0d;
		}

		Map<String, Variant> variantMap = variant.optVariantMap(null);

		if (variantMap == null) {
			return -1.0d;
		}
		
		if (variantMap.containsKey("time.playhead")) {
			return variantMap.get("time.playhead").optDouble(-1.0d);
		} else {
			return -1.0d;
		}
    }
}
