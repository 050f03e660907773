package com.quaradex.camp.common;

/**
 * Represents the packaging of the video adaptive bitrate streams to be played.
 *
 */
public enum CampPackagingType {
    /**
     * The packaging format of the adaptive bitrate streams.
     */
    HLS,
    DASH
}
