/*
 * Singleton FrameDropOperation subtype that declares no members of its own.
 */
package com.quaradex.camp.common

object CapFrameRate : FrameDropOperation()
