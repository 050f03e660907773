/*
 * Builds players reflectively: it looks up the registry entry for the requested type, gets a
 * constructor from that entry, and calls it with the context and configuration. The result is cast
 * to the requested player interface.
 */
package com.quaradex.camp.common

import android.content.Context

object CampPlayerFactory {
    @Throws(IllegalArgumentException::class)
    fun createPlayer(playerType: CampPlayerType, context: Context, playerConfiguration: PlayerConfiguration): CampPlayer {
        val playerBuilderWithName = Player.get(playerType)
        try {
            return with(playerBuilderWithName) { generateConstructor(this) }.newInstance(context, playerConfiguration) as CampPlayer
        } catch (throwable: Throwable) {
            // Any failure is rethrown as IllegalArgumentException naming the class, including a
            // constructor error or a result that doesn't implement the requested interface.
            throw IllegalArgumentException("Player class not found playerClassName=${playerBuilderWithName.className}", throwable)
        }
    }

    @Throws(IllegalArgumentException::class)
    fun createPlayerWithAds(playerType: CampPlayerType, context: Context, playerConfiguration: PlayerConfiguration): CampPlayerWithAds {
        val playerBuilderWithName = Player.get(playerType)
        try {
            return with(playerBuilderWithName) { generateConstructor(this) }.newInstance(context, playerConfiguration) as CampPlayerWithAds
        } catch (throwable: Throwable) {
            throw IllegalArgumentException("Player class not found playerClassName=${playerBuilderWithName.className}", throwable)
        }
    }
}
