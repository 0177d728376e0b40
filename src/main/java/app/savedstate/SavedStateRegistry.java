/*
 * Enforces the attach-then-restore order with two flags and carries one sub-bundle from restore to
 * every later save. restoreState takes the sub-bundle out of the incoming bundle under a fixed
 * key, and saveState puts a copy back under the same key.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.Intrinsics;

/**
 * State of one owner, attached once and restored once by SavedStateRegistryController. The
 * restored bundle is written back on every save, so it outlives repeated recreation.
 */
public final class SavedStateRegistry {
    private static final String SAVED_COMPONENTS_KEY = "app.savedstate.SavedStateRegistry.key";
    private boolean attached;
    private boolean restored;
    private Bundle restoredState;

    final void attach(Lifecycle lifecycle) {
        // A null lifecycle throws NullPointerException that names the parameter.
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        if (attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        attached = true;
    }

    final void restoreState(Bundle savedState) {
        if (!attached) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null incoming bundle, or one without the key, leaves restoredState null.
        restoredState = savedState != null ? savedState.getBundle(SAVED_COMPONENTS_KEY) : null;
        restored = true;
    }

    final void saveState(Bundle outBundle) {
        // A new bundle is built on every save, and its entries are copied from restoredState. With
        // nothing restored, an empty bundle is still written under the key.
        Bundle components = new Bundle();
        if (restoredState != null) {
            components.putAll(restoredState);
        }
        outBundle.putBundle(SAVED_COMPONENTS_KEY, components);
    }
}
