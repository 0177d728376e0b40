/*
 * Stores a SavedStateOwner on a view as the tag under TagKeys.viewTreeOwnerTagId; a null view
 * throws.
 */
package app.savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeSavedStateOwners {
    public static final void set(View view, SavedStateOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(TagKeys.viewTreeOwnerTagId, owner);
    }
}
