// Stand-in for ExoPlayer's media cache (see ../../ExoPlayer.kt): nothing is cached.
package com.google.android.exoplayer2.upstream.cache

import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import java.io.File

interface Cache

interface CacheEvictor

class LeastRecentlyUsedCacheEvictor(maxBytes: Long) : CacheEvictor

class SimpleCache(cacheDir: File?, evictor: CacheEvictor?, databaseProvider: DatabaseProvider?) : Cache

class CacheDataSource {
    /**
     * Every setting is dropped in this stub, so nothing is cached, unlike the library.
     */
    class Factory : DataSource.Factory {
        fun setCache(cache: Cache?): Factory = this
        fun setUpstreamDataSourceFactory(upstreamFactory: DataSource.Factory?): Factory = this
        fun setFlags(flags: Int): Factory = this
    }
}
