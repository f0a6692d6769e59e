// Stand-in for ExoPlayer 2.18 (not served; DKPlayer's player-exo is built on it): the members player-exo calls.
// It decodes nothing: prepare() asks the media's server (or the file system) for the media on a worker thread,
// then reports ready, or an error, on the main looper. Ending a stream is the media engine's part.
package com.google.android.exoplayer2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.video.VideoSize
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class C

interface Player {
    /**
     * Every callback must be implemented in this stub, while the library's Player.Listener gives
     * each one an empty default body.
     */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int)
        fun onPlayerError(error: PlaybackException)
        fun onVideoSizeChanged(videoSize: VideoSize)
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

interface ExoPlayer : Player {
    fun addAnalyticsListener(listener: AnalyticsListener?)
    fun addListener(listener: Player.Listener?)
    fun removeListener(listener: Player.Listener?)
    fun setMediaSource(mediaSource: MediaSource?)
    fun clearMediaItems()
    fun prepare()
    fun stop()
    fun release()
    fun seekTo(positionMs: Long)
    fun setPlayWhenReady(playWhenReady: Boolean)
    fun getPlayWhenReady(): Boolean
    fun getPlaybackState(): Int
    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun getBufferedPercentage(): Int
    fun setPlaybackParameters(playbackParameters: PlaybackParameters?)
    fun setRepeatMode(repeatMode: Int)
    fun setVideoSurface(surface: Surface?)
    fun setVolume(volume: Float)

    class Builder(
        private val context: Context?, renderersFactory: RenderersFactory?, mediaSourceFactory: MediaSource.Factory?,
        trackSelector: TrackSelector?, loadControl: LoadControl?, bandwidthMeter: BandwidthMeter?, analyticsCollector: AnalyticsCollector?
    ) {
        // Every builder argument is dropped in this stub, while the library builds its player from
        // them.
        fun build(): ExoPlayer = DevicePlayer()
    }
}

private class DevicePlayer : ExoPlayer {
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val main = Handler(Looper.getMainLooper())
    private var source: MediaSource? = null
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var position = 0L

    override fun addAnalyticsListener(listener: AnalyticsListener?) {}
    override fun addListener(listener: Player.Listener?) { listener?.let { listeners.add(it) } }
    override fun removeListener(listener: Player.Listener?) { listeners.remove(listener) }
    override fun setMediaSource(mediaSource: MediaSource?) { source = mediaSource }
    override fun clearMediaItems() { source = null }

    override fun prepare() {
        val media = source ?: return
        setState(Player.STATE_BUFFERING)
        Thread {
            val found = reachable(media.getMediaItem().uri)
            main.post {
                if (source !== media) return@post
                if (found) setState(Player.STATE_READY)
                else listeners.forEach { it.onPlayerError(PlaybackException("Source error", null, 2004)) }
            }
        }.start()
    }

    private fun reachable(uri: Uri): Boolean = try {
        if (uri.scheme == "http" || uri.scheme == "https") {
            val c = URL(uri.toString()).openConnection() as HttpURLConnection
            try { c.responseCode in 200..299 } finally { c.disconnect() }
        } else File(uri.path ?: "").isFile
    } catch (e: Exception) {
        false
    }

    private fun setState(s: Int) {
        state = s
        listeners.forEach { it.onPlaybackStateChanged(s) }
    }

    /**
     * This stub sets idle without telling the listeners, while the library reports the change
     * through onPlaybackStateChanged.
     */
    override fun stop() { state = Player.STATE_IDLE }
    override fun release() { source = null; listeners.clear(); state = Player.STATE_IDLE }
    override fun seekTo(positionMs: Long) { position = positionMs }
    /**
     * This stub only stores the flag: nothing plays and the position never advances, unlike the
     * library.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) { this.playWhenReady = playWhenReady }
    override fun getPlayWhenReady() = playWhenReady
    override fun getPlaybackState() = state
    override fun getCurrentPosition() = position
    /**
     * This stub always gives 0, while the library gives C.TIME_UNSET while the duration is
     * unknown.
     */
    override fun getDuration() = 0L
    override fun getBufferedPercentage() = if (state == Player.STATE_READY) 100 else 0
    /**
     * Speed, repeat mode, surface and volume are all ignored in this stub, though the library
     * applies them.
     */
    override fun setPlaybackParameters(playbackParameters: PlaybackParameters?) {}
    override fun setRepeatMode(repeatMode: Int) {}
    override fun setVideoSurface(surface: Surface?) {}
    override fun setVolume(volume: Float) {}
}

class PlaybackParameters(@JvmField val speed: Float)

class PlaybackException(message: String?, cause: Throwable?, @JvmField val errorCode: Int) : Exception(message, cause)

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}

interface RenderersFactory

class DefaultRenderersFactory(context: Context?) : RenderersFactory

interface LoadControl

class DefaultLoadControl : LoadControl
