// Stand-in for Adobe's video-heartbeat MediaHeartbeatConfig.
package com.adobe.primetime.va.simple;

public class MediaHeartbeatConfig {
    public String trackingServer;
    public String channel;
    public String ovp;
    public String playerName;
    public String appVersion;
    public Boolean debugLogging;
    public Boolean ssl;

    @Override
    public String toString() {
        return "trackingServer=" + trackingServer + ", channel=" + channel + ", ovp=" + ovp + ", playerName=" + playerName
                + ", appVersion=" + appVersion + ", debugLogging=" + debugLogging + ", ssl=" + ssl;
    }
}
