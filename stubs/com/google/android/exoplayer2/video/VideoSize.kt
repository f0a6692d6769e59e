// Stand-in for ExoPlayer's VideoSize (see ../ExoPlayer.kt).
package com.google.android.exoplayer2.video

class VideoSize(@JvmField val width: Int, @JvmField val height: Int, @JvmField val unappliedRotationDegrees: Int = 0)
