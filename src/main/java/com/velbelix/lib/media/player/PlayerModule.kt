/*
 * Builds Koin modules, and each call returns a new module that holds one singleton whose
 * constructor arguments Koin resolves from the graph.
 */
package com.velbelix.lib.media.player

import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.lib.media.player.analytics.StreamAnalytics
import com.velbelix.sportsnet.network.ScheduleRepository

import org.koin.dsl.module

object PlayerModule {

    fun playerAnalytics() = module {
        single { PlayerAnalytics(get()) }
    }

    fun streamAnalytics() = module {
        single { StreamAnalytics(get(), get()) }
    }

    fun scheduleService() = module {
        // The repository type is named explicitly for get.
        single { ScheduleService(get<ScheduleRepository>()) }
    }

}
