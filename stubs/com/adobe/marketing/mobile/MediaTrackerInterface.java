// Stand-in for the Adobe Media extension's internal tracker interface (implemented by the project's VHLShim).
package com.adobe.marketing.mobile;

interface MediaTrackerInterface {
    boolean track(EventData eventData);
}
