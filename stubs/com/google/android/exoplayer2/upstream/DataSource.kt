// Stand-in for ExoPlayer's data sources (see ../ExoPlayer.kt): factories only; the stand-in player reads no data.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    interface Factory
}

interface HttpDataSource : DataSource {
    interface Factory : DataSource.Factory {
        fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>?): Factory
    }
}

class DefaultHttpDataSource {
    class Factory : HttpDataSource.Factory {
        /**
         * This stub drops the user agent, redirect flag and request properties, while the
         * library's factory applies them to every request.
         */
        fun setUserAgent(userAgent: String?): Factory = this
        fun setAllowCrossProtocolRedirects(allow: Boolean): Factory = this
        override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>?): HttpDataSource.Factory = this
    }
}

class DefaultDataSource {
    class Factory(context: Context?, baseDataSourceFactory: DataSource.Factory?) : DataSource.Factory
}

interface BandwidthMeter

class DefaultBandwidthMeter private constructor() : BandwidthMeter {
    companion object {
        private val instance = DefaultBandwidthMeter()

        @JvmStatic
        fun getSingletonInstance(context: Context?): DefaultBandwidthMeter = instance
    }
}
