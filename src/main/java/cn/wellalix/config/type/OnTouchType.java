/*
 * Lists the touch direction values: N, toLeft, toRight, toBottom and toUp.
 */
package cn.wellalix.config.type;

public enum OnTouchType {
    N,
    toLeft,
    toRight,
    toBottom,
    toUp
}
