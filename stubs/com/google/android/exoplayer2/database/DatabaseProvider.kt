// Stand-in for ExoPlayer's database provider (see ../ExoPlayer.kt).
package com.google.android.exoplayer2.database

import android.content.Context

interface DatabaseProvider

class StandaloneDatabaseProvider(context: Context?) : DatabaseProvider
