// Stand-in for ExoPlayer's HLS source (see ../../ExoPlayer.kt).
package com.google.android.exoplayer2.source.hls

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource(private val item: MediaItem) : MediaSource {
    override fun getMediaItem() = item

    /**
     * This stub ignores the data source factory, which the library loads through.
     */
    class Factory(dataSourceFactory: DataSource.Factory?) {
        fun createMediaSource(mediaItem: MediaItem): HlsMediaSource = HlsMediaSource(mediaItem)
    }
}
