package app.ui.callback;

/**
 * onHeatingChanged's flag tells whether the box heats; no other callback takes arguments.
 */
public interface StateListener {

    void onShowCountDownExtra();

    void onHeatingChanged(boolean heating);

    void onCancel();

    void onShowCountDown();

    void onShowWarming();

    void onRemainingTimeChanged();

    void onShowModeSelector();

    void onHold();

    void onStartHeating();

    void onExit();

    void onShowNotification();

    void onIdle();

    void onTemperatureChanged();
}
