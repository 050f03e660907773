// Stand-in for FreeWheel AdManager's ad response: the temporal slots a request got.
package tv.freewheel.ad;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.request.config.TemporalSlotConfiguration;
import tv.freewheel.ad.slot.Slot;

public class AdResponse {
    /** Length of the one placeholder ad the stand-in puts in each slot that a plain request asks for. */
    static final double PLACEHOLDER_AD_SECONDS = 15.0;

    protected final AdContext context;
    protected final List<ISlot> temporalSlots = new ArrayList<ISlot>();

    public AdResponse(AdContext context) {
        this.context = context;
    }

    public List<ISlot> getTemporalSlots() {
        return temporalSlots;
    }

    /** One slot for each slot the configuration asks for, classed by its ad unit. */
    void addSlotsAskedFor(AdRequestConfiguration configuration) {
        for (TemporalSlotConfiguration slot : configuration.getTemporalSlotConfigurations()) {
            IConstants.TimePositionClass timePositionClass =
                    context.getConstants().ADUNIT_PREROLL().equals(slot.getAdUnit()) ? IConstants.TimePositionClass.PREROLL
                            : "postroll".equals(slot.getAdUnit()) ? IConstants.TimePositionClass.POSTROLL
                            : IConstants.TimePositionClass.MIDROLL;
            temporalSlots.add(new Slot(context, slot.getCustomId(), timePositionClass, slot.getTimePosition(),
                    new double[] {PLACEHOLDER_AD_SECONDS}));
        }
    }
}
