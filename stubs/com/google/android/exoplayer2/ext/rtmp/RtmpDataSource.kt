// Stand-in for ExoPlayer's RTMP extension (see ../../ExoPlayer.kt).
package com.google.android.exoplayer2.ext.rtmp

import com.google.android.exoplayer2.upstream.DataSource

class RtmpDataSource {
    class Factory : DataSource.Factory
}
