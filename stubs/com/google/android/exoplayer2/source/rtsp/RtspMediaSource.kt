// Stand-in for ExoPlayer's RTSP source (see ../../ExoPlayer.kt).
package com.google.android.exoplayer2.source.rtsp

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource

/**
 * Only keeps the item and opens no RTSP session, unlike ExoPlayer's.
 */
class RtspMediaSource(private val item: MediaItem) : MediaSource {
    override fun getMediaItem() = item

    class Factory {
        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem)
    }
}
