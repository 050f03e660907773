// Stand-in for Adobe Mobile Core's PlatformServices: the opaque handle the media providers are initialised with.
package com.adobe.marketing.mobile;

public interface PlatformServices {
}
