// Stand-in for ExoPlayer's analytics types (see ../ExoPlayer.kt): nothing is collected.
package com.google.android.exoplayer2.analytics

import com.google.android.exoplayer2.util.Clock

interface AnalyticsListener

interface AnalyticsCollector

class DefaultAnalyticsCollector(clock: Clock?) : AnalyticsCollector
