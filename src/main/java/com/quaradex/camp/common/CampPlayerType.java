/*
 * Lists the supported player implementations, each of which prints as its readable display name.
 */
package com.quaradex.camp.common;

public enum CampPlayerType {
    DEFAULT("Default"),
    EXOPLAYERV2("ExoPlayerV2");

    private String playerName;

    CampPlayerType (String playerName) {
        this.playerName = playerName;
    }

    @Override
    public String toString() {
        return this.playerName;
    }
}
