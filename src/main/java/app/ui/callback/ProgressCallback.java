/*
 * Declares the callbacks a host receives when progress changes, when a food portion changes along
 * with its temperature, and when the postponed time changes, plus a static helper that supplies
 * the default showPostDelay argument.
 */
package app.ui.callback;

import app.ui.base.ParentHost;

import com.ralsalix.app.control.model.FoodPortion;

public interface ProgressCallback extends ParentHost {

    void onProgressChanged(int progress);

    void onFoodPortionChanged(int temperature, FoodPortion foodPortion);

    void onPostponedTimeChanged(int time, String title, boolean showPostDelay);

    abstract class DefaultImpls {
        /**
         * Calls onPostponedTimeChanged, using false for showPostDelay when bit 4 of the mask is set.
         */
        public static void onPostponedTimeChanged$default(ProgressCallback progressCallback, int i, String str, boolean z, int i2, Object obj) {
            // A non-null marker signals a super call with default arguments, and this helper
            // refuses it.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onPostponedTimeChanged");
            }
            // Only the bit with value 4 matters: a mask of 4 forces false, and a mask of 0 keeps
            // the caller's flag.
            if ((i2 & 4) != 0) {
                z = false;
            }
            progressCallback.onPostponedTimeChanged(i, str, z);
        }
    }
}
