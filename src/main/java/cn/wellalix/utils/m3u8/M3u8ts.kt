/*
 * Holds one segment's address and duration, with two mutable counters that start at zero.
 */
package cn.wellalix.utils.m3u8

import cn.nr19.u.Fun

/**
 * One segment; fileName follows from the url, so a re-parsed playlist finds the same files.
 */
class M3u8ts(val url: String, val duration: Float) {
    val fileName = Fun.getMD5(url) + ".ts"
    var state = 0
    var failSize = 0
}
