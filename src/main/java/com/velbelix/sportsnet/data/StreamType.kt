/*
 * Tells live linear streams from VOD; StreamState.streamType derives this value.
 */
package com.velbelix.sportsnet.data

enum class StreamType { 
  LINEAR, VOD
}
