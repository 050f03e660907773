/*
 * Sealed root of frame-drop steps; the shown subclasses are all singleton objects.
 */
package com.quaradex.camp.common

sealed class FrameDropOperation
