/*
 * Ties one SavedStateRegistry to one SavedStateOwner and drives attaching, restoring and saving
 * it. Instances come from the static create or Companion.create, which reject a null owner.
 * Attaching must happen while the owner's lifecycle is INITIALIZED, and restoring before it
 * reaches STARTED; performRestore attaches first if that has not happened yet.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SavedStateRegistryController {

    public static final Companion Companion = new Companion(null);
    private final SavedStateOwner owner;
    private final SavedStateRegistry savedStateRegistry;
    /**
     * Set by performAttach, so that performRestore attaches only when no attach has run.
     */
    private boolean attached;

    private SavedStateRegistryController(SavedStateOwner owner) {
        this.owner = owner;
        savedStateRegistry = new SavedStateRegistry();
    }

    public static final SavedStateRegistryController create(SavedStateOwner savedStateOwner) {
        return Companion.create(savedStateOwner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }
    public final void performAttach() {
        Lifecycle lifecycle = owner.getLifecycle();
        // Attaching after INITIALIZED throws; for example, a first performRestore once the owner
        // is CREATED fails here, before the STARTED check.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        }
        lifecycle.addObserver(new Restarter(owner));
        savedStateRegistry.attach(lifecycle);
        attached = true;
    }

    public final void performRestore(Bundle savedState) {
        if (!attached) performAttach();
        Lifecycle lifecycle = owner.getLifecycle();
        // isAtLeast(STARTED) is true for STARTED and RESUMED, so a restore in either state throws.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
        }
        savedStateRegistry.restoreState(savedState);
    }

    public final void performSave(Bundle outBundle) {
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        savedStateRegistry.saveState(outBundle);
    }

    /**
     * The marker is ignored and the call goes on to the private constructor.
     */
    public SavedStateRegistryController(SavedStateOwner owner, DefaultConstructorMarker marker) {
        this(owner);
    }

    public static final class Companion {
        private Companion() { }

        public final SavedStateRegistryController create(SavedStateOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            return new SavedStateRegistryController(owner, null);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
