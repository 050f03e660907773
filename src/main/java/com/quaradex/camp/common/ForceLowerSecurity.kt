/*
 * Singleton frame-drop step; HighSensitivityMinimalAction lists it as its only step.
 */
package com.quaradex.camp.common

object ForceLowerSecurity : FrameDropOperation()
