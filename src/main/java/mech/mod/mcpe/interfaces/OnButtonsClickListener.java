package mech.mod.mcpe.interfaces;

/**
 * Interface, which using from notification controller, for playing music
 * from notification
 */
public interface OnButtonsClickListener {
    /**
     * Notification buttons arrive here through SwitchButtonListener; next maps to
     * WIDGET_BUTTON_NEXT.
     */
    void next();

    void back();

    /**
     * Play toggles to this only while nothing is started.
     */
    void startPlay();

    void stopPlay();

    /**
     * Bound to the notification close button, not a pause button.
     */
    void pause();
}
