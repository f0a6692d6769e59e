/*
 * Callback that delivers one boolean result through end.
 */
package cn.nr19.u;

public interface OnBooleanEvent {
    void end(boolean is);
}
