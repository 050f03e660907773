/*
 * Models a stream's lifecycle: Starting and PendingLogin carry pre-stream live or VOD info and
 * convert into each other, Playing carries a StreamInfo, and Stopped carries an optional failure.
 * Derived properties give the flow type, soft start and authorization for any state.
 */
package com.velbelix.sportsnet.data

sealed class StreamState {
  // Pre-stream
  sealed class PreStreamInfo {
    object Live : PreStreamInfo()
    data class VodSingle(val vod: Vod) : PreStreamInfo()
    data class VodSingleWithoutInfo(val vodId: String) : PreStreamInfo()
    data class VodPlaylist(val vodFeed: List<Vod>) : PreStreamInfo() {
      /**
       * Reads only the first item and throws on an empty feed, while requiresAuthorize checks
       * every item.
       */
      val requireAuthorize get() = vodFeed[0].isProtected
    }

    /**
     * Live and VodSingleWithoutInfo always need authorization; a playlist needs it if any item is
     * protected.
     */
    val requiresAuthorize
      get() = when (this) {
        is Live -> true
        is VodSingle -> vod.isProtected
        is VodPlaylist -> vodFeed.any { it.isProtected }
        is VodSingleWithoutInfo -> true
      }
  }

  data class Starting(val preStreamInfo: PreStreamInfo, val softStart: Boolean) : StreamState() {
    /**
     * Copies both fields, so a detour through login keeps the soft-start flag.
     */
    fun toPendingLogin() = PendingLogin(preStreamInfo, softStart)
  }

  data class PendingLogin(val preStreamInfo: PreStreamInfo, val softStart: Boolean) : StreamState() {
    fun toStarting() = Starting(preStreamInfo, softStart)
  }

  data class Playing(val streamInfo: StreamInfo) : StreamState()

  data class Stopped(val reason: StreamException? = null, val fromSoftStart: Boolean = false) : StreamState()

  val isPlayingLiveStream get() = this is Playing && this.streamInfo is StreamInfo.Live

  val isPlayingVodStream get() = this is Playing && this.streamInfo is StreamInfo.VodPlaylist

  /**
   * Only playlists count; VodSingle starts and Stopped give false.
   */
  val isVodFlow
    get() = when (this) {
      is Starting -> preStreamInfo is PreStreamInfo.VodPlaylist
      is PendingLogin -> preStreamInfo is PreStreamInfo.VodPlaylist
      is Playing -> streamInfo is StreamInfo.VodPlaylist
      is Stopped -> false
    }

  val isLiveFlow
    get() = when (this) {
      is Starting -> preStreamInfo is PreStreamInfo.Live
      is PendingLogin -> preStreamInfo is PreStreamInfo.Live
      is Playing -> streamInfo is StreamInfo.Live
      is Stopped -> false
    }

  /**
   * For example, Starting with VodSingle matches neither flow and gives null.
   */
  val streamType : StreamType? get() =
    when {
      isLiveFlow -> StreamType.LINEAR
      isVodFlow -> StreamType.VOD
      else -> null
    }

  /**
   * Stopped's fromSoftStart is not reported here.
   */
  val isSoftStart
    get() = when (this) {
      is Starting -> softStart
      is PendingLogin -> softStart
      else -> false
    }

  val requiresAuthorize
    get() = when (this) {
      is Starting -> preStreamInfo.requiresAuthorize
      is PendingLogin -> preStreamInfo.requiresAuthorize
      is Playing -> streamInfo.requiresAuthorize
      is Stopped -> false
    }
}
