// Stand-in for FreeWheel AdManager's ICTSDelegate: the player side of a stitched-ads stream.
package tv.freewheel.ad.interfaces;

public interface ICTSDelegate {
    long getCurrentTimePosition();

    float getPlayerVolume();
}
