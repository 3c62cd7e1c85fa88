package com.welvavex.mobile.position;

/**
 * PositionListener interface
 */
public interface PositionListener {
    /**
     * The GPS state changed.
     * @param state the state of the provider, as defined
     *        in <code>PositionProvider</code>
     * @param systemTime the time stored with this state by the provider
     */
    void onStateChanged(int state, long systemTime);

    /**
     * The GPS position changed.
     * @param fix the current fix
     */
    void onPositionChanged(PositionFix fix);
}
