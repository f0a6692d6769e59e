// Stand-in for ExoPlayer's track selectors (see ../ExoPlayer.kt): no tracks are chosen.
package com.google.android.exoplayer2.trackselection

import android.content.Context

abstract class TrackSelector

abstract class MappingTrackSelector : TrackSelector()

class DefaultTrackSelector(context: Context?) : MappingTrackSelector()
