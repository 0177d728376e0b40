package app.savedstate;

import android.os.Bundle;

import app.support.l_2;

public final class SavedStateRegistryController {

    public static final Companion Companion = new Companion(null);
    private final SavedStateOwner owner;
    private final SavedStateRegistry savedStateRegistry;
    private boolean restored;

    /**
     * Each controller owns a new registry tied to one owner.
     */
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
        A.g_2 lifecycle = owner.J();
        // Attaching is allowed only while the lifecycle is still INITIALIZED. Any later call
        // throws.
        if (lifecycle.b() != A.g_2.b_2.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        }
        lifecycle.a(new Restarter(owner));
        savedStateRegistry.attach(lifecycle);
        // This is set only after the attach succeeds, so performRestore attaches at most once
        // through this flag.
        restored = true;
    }

    public final void performRestore(Bundle savedState) {
        // Restoring without a prior performAttach still registers the Restarter before any state
        // is read.
        if (!restored) performAttach();
        A.g_2 lifecycle = owner.J();
        if (lifecycle.b().b(A.g_2.b_2.STARTED)) {
            throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.b()).toString());
        }
        savedStateRegistry.restoreState(savedState);
    }

    public final void performSave(Bundle outBundle) {
        l_2.e(outBundle, "outBundle");
        savedStateRegistry.saveState(outBundle);
    }

    /**
     * The marker is ignored. Companion.create always passes null.
     */
    public SavedStateRegistryController(SavedStateOwner owner, g1.g_2 marker) {
        this(owner);
    }

    public static final class Companion {
        private Companion() { }

        public final SavedStateRegistryController create(SavedStateOwner owner) {
            l_2.e(owner, "owner");
            return new SavedStateRegistryController(owner, null);
        }

        public Companion(g1.g_2 marker) {
            this();
        }
    }

}
