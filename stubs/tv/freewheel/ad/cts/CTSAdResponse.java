// Stand-in for FreeWheel AdManager's CTS ad response: the slots and the content length read from the CTS metadata.
package tv.freewheel.ad.cts;

import java.util.List;

import tv.freewheel.ad.AdResponse;
import tv.freewheel.ad.CTSAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.slot.Slot;

public class CTSAdResponse extends AdResponse {
    /** Length of the content in seconds, not counting the ads. */
    public double totalContentTimePosition;

    public CTSAdResponse(CTSAdContext context) {
        super(context);
    }

    /** SLOT lines become slots in the order given (id, class, time in content seconds, ads as durations); CONTENT gives the length. */
    public void parseCTSMetadata(List<CTSMetadataLine> lines) {
        for (CTSMetadataLine line : lines) {
            if ("SLOT".equals(line.type)) {
                String ads = line.getAttribute("ads");
                String[] durations = ads == null || ads.isEmpty() ? new String[0] : ads.split(",");
                double[] adDurations = new double[durations.length];
                for (int i = 0; i < durations.length; i++) {
                    adDurations[i] = Double.parseDouble(durations[i]);
                }
                temporalSlots.add(new Slot(context, line.getAttribute("id"),
                        IConstants.TimePositionClass.valueOf(line.getAttribute("class")),
                        Double.parseDouble(line.getAttribute("time")), adDurations));
            } else if ("CONTENT".equals(line.type)) {
                totalContentTimePosition = Double.parseDouble(line.getAttribute("duration"));
            }
        }
    }
}
