/*
 * Callback that hosted fragments use to have their host close its dialog.
 */
package app.ui.base;

/**
 * Implemented by the screen that hosts the fragments; found through BaseFragment.getParentHost.
 */
public interface ParentHost {

    void dismissDialog();
}
