/*
 * A one-shot lifecycle observer that checks which event the owner delivers first after attach and
 * then unregisters itself.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Added by SavedStateRegistryController.performAttach while the owner is still INITIALIZED. It
 * expects ON_CREATE as the owner's next event and then removes itself.
 */
final class Restarter implements LifecycleEventObserver {
    private final SavedStateOwner owner;

    Restarter(SavedStateOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Any other event throws AssertionError instead of being ignored.
        if (event != Lifecycle.Event.ON_CREATE) {
            throw new AssertionError("Next event must be ON_CREATE");
        }
        // Removing itself keeps all later lifecycle events from reaching it.
        source.getLifecycle().removeObserver(this);
    }
}
