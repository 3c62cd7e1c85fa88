package kankan.wheel.widget;

/**
 * Stand-in for android-wheel's OnWheelScrollListener (the library is served by no registry),
 * written from this app's callers: told when a drag of a WheelView starts and when it ends.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
