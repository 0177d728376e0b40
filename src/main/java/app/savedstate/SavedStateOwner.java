package app.savedstate;

import A.j_2;

/**
 * Implemented by owners whose registry SavedStateRegistryController saves and restores.
 */
public interface SavedStateOwner extends j_2 {

    SavedStateRegistry getSavedStateRegistry();

}
