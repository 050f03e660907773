// Stand-in for the Adobe Media extension's MediaType, as read from a media info.
package com.adobe.marketing.mobile;

public enum MediaType {
    Video, Audio
}
