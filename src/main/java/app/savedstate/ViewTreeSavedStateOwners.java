package app.savedstate;

import android.view.View;

import app.support.l_2;

public abstract class ViewTreeSavedStateOwners {
    public static final void set(View view, SavedStateOwner owner) {
        l_2.e(view, "<this>");
        // A later call overwrites the owner previously stored on this view.
        view.setTag(TagKeys.viewTreeOwnerTagId, owner);
    }
}
