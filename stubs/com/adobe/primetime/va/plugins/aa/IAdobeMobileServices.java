// Stand-in for Adobe's video-heartbeat Analytics plug-in interface (implemented by the project's ACPMediaMobileServices).
package com.adobe.primetime.va.plugins.aa;

import java.util.Map;

public interface IAdobeMobileServices {
    boolean getUseSSL();

    boolean isOptedOut();

    String getReportSuiteIDs();

    String getSCTrackingServer();

    String getVisitorID();

    String getMarketingCloudOrgID();

    String getAnalyticsParameterBlob();

    String getAnalyticsParameterLocationHint();

    String getMarketingCloudVisitorID();

    String getAnalyticsVisitorID();

    String getDpuuid();

    String getDpid();

    void trackAction(String action, Map<String, Object> contextData);
}
