/*
 * Stateless frame-drop step object, separate from ToggleDecoders within step lists.
 */
package com.quaradex.camp.common

object ToggleDecodersToggleFrameRateCapping: FrameDropOperation()
