/*
 * Holds the resource id that ViewTreeSavedStateOwners uses as its view tag key.
 */
package app.savedstate;

import com.ralsalix.app.R;

public abstract class TagKeys {

    public static int viewTreeOwnerTagId = R.id.view_staff_saved_manager;

}
