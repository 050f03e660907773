// Stand-in for FreeWheel AdManager's AdRequestConfiguration: server, profile, size, site section, video asset and slots.
package tv.freewheel.ad.request.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tv.freewheel.ad.request.config.utils.Size;

public class AdRequestConfiguration {
    private final String serverUrl;
    private final String profile;
    private final Size size;
    private SiteSectionConfiguration siteSection;
    private VideoAssetConfiguration videoAsset;
    private final List<TemporalSlotConfiguration> slots = new ArrayList<TemporalSlotConfiguration>();

    public AdRequestConfiguration(String serverUrl, String profile, Size size) {
        this.serverUrl = serverUrl;
        this.profile = profile;
        this.size = size;
    }

    public void setSiteSectionConfiguration(SiteSectionConfiguration siteSection) {
        this.siteSection = siteSection;
    }

    public void setVideoAssetConfiguration(VideoAssetConfiguration videoAsset) {
        this.videoAsset = videoAsset;
    }

    public void addSlotConfiguration(TemporalSlotConfiguration slot) {
        slots.add(slot);
    }

    public String getServerURL() {
        return serverUrl;
    }

    public List<TemporalSlotConfiguration> getTemporalSlotConfigurations() {
        return Collections.unmodifiableList(slots);
    }

    /** The query parameters that say what this configuration asks for. */
    public Map<String, String> getRequestParameters() {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("prof", profile);
        if (size != null) {
            params.put("sz", size.width + "x" + size.height);
        }
        if (siteSection != null) {
            params.put("csid", siteSection.id);
        }
        if (videoAsset != null) {
            params.put("caid", videoAsset.id);
            params.put("vdur", String.valueOf(videoAsset.duration));
        }
        StringBuilder slotIds = new StringBuilder();
        for (TemporalSlotConfiguration slot : slots) {
            slotIds.append(slotIds.length() > 0 ? "," : "").append(slot.getCustomId()).append('@').append(slot.getTimePosition());
        }
        if (slotIds.length() > 0) {
            params.put("slid", slotIds.toString());
        }
        return params;
    }
}
