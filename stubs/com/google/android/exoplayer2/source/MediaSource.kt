// Stand-in for ExoPlayer's media sources (see ../ExoPlayer.kt): each keeps the media item the player asks for.
package com.google.android.exoplayer2.source

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource {
    fun getMediaItem(): MediaItem

    interface Factory
}

class DefaultMediaSourceFactory(context: Context?) : MediaSource.Factory

class ProgressiveMediaSource(private val item: MediaItem) : MediaSource {
    override fun getMediaItem() = item

    /**
     * The data source factory is ignored in this stub, while the library's sources load their
     * media through it.
     */
    class Factory(dataSourceFactory: DataSource.Factory?) {
        fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource = ProgressiveMediaSource(mediaItem)
    }
}
