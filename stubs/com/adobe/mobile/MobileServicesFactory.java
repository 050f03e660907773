// Stand-in for the legacy Adobe Mobile library's MobileServicesFactory: holds the services the heartbeat reports through.
package com.adobe.mobile;

import com.adobe.primetime.va.plugins.aa.IAdobeMobileServices;

public final class MobileServicesFactory {
    private static IAdobeMobileServices mobileService;

    private MobileServicesFactory() {
    }

    public static synchronized void setMobileService(final IAdobeMobileServices service) {
        mobileService = service;
    }

    public static synchronized IAdobeMobileServices getMobileService() {
        return mobileService;
    }
}
