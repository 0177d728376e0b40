package app.ui.callback;

/**
 * onToggle's flag carries the open-or-close state; no other callback takes arguments.
 */
public interface StateListener {

    void onHeat();

    void onToggle(boolean isOpenOrClose);

    void onCancel();

    void onNext();

    void onGo();

    void onJump();

    void onMode();

    void onHold();

    void onStartHeating();

    void onExit();

    void onBind();

    void onIdle();

    void onZero();
}
