// Stand-in for FreeWheel AdManager's CTS segment: a stretch of the stitched stream, either an ad slot or content.
package tv.freewheel.ad.cts;

import tv.freewheel.ad.slot.Slot;

public class CTSSegment {
    private Slot slot;
    private double startTimePositionInStream;
    private double endTimePositionInStream;

    public Slot getSlot() {
        return slot;
    }

    public void setSlot(Slot slot) {
        this.slot = slot;
    }

    public double getStartTimePositionInStream() {
        return startTimePositionInStream;
    }

    public void setStartTimePositionInStream(double start) {
        this.startTimePositionInStream = start;
    }

    public double getEndTimePositionInStream() {
        return endTimePositionInStream;
    }

    public void setEndTimePositionInStream(double end) {
        this.endTimePositionInStream = end;
    }

    @Override
    public String toString() {
        return (slot == null ? "content" : slot.getCustomId()) + " " + startTimePositionInStream + "-" + endTimePositionInStream;
    }
}
