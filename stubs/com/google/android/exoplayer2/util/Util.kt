// Stand-in for ExoPlayer's util types (see ../ExoPlayer.kt).
package com.google.android.exoplayer2.util

import android.content.Context
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.trackselection.MappingTrackSelector

/**
 * getUserAgent ignores context and leaves out the app version that ExoPlayer's adds after the
 * name.
 */
interface Clock {
    companion object {
        @JvmField
        val DEFAULT: Clock = object : Clock {}
    }
}

object Util {
    @JvmStatic
    fun getUserAgent(context: Context?, applicationName: String?): String =
        "$applicationName (Linux;Android ${android.os.Build.VERSION.RELEASE}) ExoPlayerLib/2.18.1"
}

class EventLogger(trackSelector: MappingTrackSelector?, tag: String?) : AnalyticsListener
