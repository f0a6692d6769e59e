/*
 * Lists download states, with ordinals from kill (0) to stop (6).
 */
package cn.wellalix.config.type

/**
 *下载状态类型
 */
enum class State {
    kill,
    fail,
    ing,
    start,
    complete,
    pause,
    stop,
}
