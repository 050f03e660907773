/*
 * Maps a CampPlayerType to a player implementation that is loaded by class name through
 * reflection, paired with the configuration class its constructor must accept.
 */
package com.quaradex.camp.common

import android.content.Context
import java.lang.reflect.Constructor

enum class Player(val className : String, private val configClass : Class<*>) {
    EXOPLAYER("com.velbelix.exoplayer.ExoCampPlayerV2", ExoPlayerConfiguration::class.java),
    DEFAULT("", DefaultPlayerConfiguration::class.java);

    @Throws(ClassNotFoundException::class, NoSuchMethodException::class)
    fun generateConstructor(playerModel : Player) : Constructor<*> {
        // Class.forName throws ClassNotFoundException when no class has this name, which includes
        // DEFAULT's empty name.
        val playerClass = Class.forName(playerModel.className)
        // Needs a public (Context, config) constructor and throws NoSuchMethodException otherwise.
        return playerClass.getConstructor(Context::class.java,playerModel.configClass)
    }

    companion object {
        fun get(type : CampPlayerType) : Player {
            return when(type) {
                CampPlayerType.EXOPLAYERV2 -> EXOPLAYER
                CampPlayerType.DEFAULT -> DEFAULT
            }
        }
    }
}
