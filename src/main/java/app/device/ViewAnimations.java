package app.device;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Utility object for applying common view animations
 */
public abstract class ViewAnimations {

    /**
     * Applies a fade-in animation to the view
     *
     * @param view The view to animate
     * @param duration Animation duration in milliseconds
     * @param delay Delay before animation starts in milliseconds
     * @param callback Optional callback for animation lifecycle events
     */
    public static final void fadeIn(View view, long duration, long delay, final AnimationCallback callback) {
        // view must not be null.
        Intrinsics.checkNotNullParameter(view, "<this>");

        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setStartOffset(delay);
        animation.setDuration(duration);
        // Keeps the view opaque after the animation ends. Without it, the view reverts to its
        // state before the animation.
        animation.setFillAfter(true);

        // A null callback removes any listener.
        animation.setAnimationListener(callback);

        view.startAnimation(animation);
    }

    // Defaults: 1000 ms duration, 500 ms delay, no callback.
    public static void fadeInWithDefaults(View view, long duration, long delay, AnimationCallback callback, int mask, Object unused) {
        // Mask bit 1 selects the default duration, bit 2 the default delay and bit 4 no callback.
        // A set bit overrides the passed value.
        fadeIn(view, (mask & 1) != 0 ? 1000L : duration, (mask & 2) != 0 ? 500L : delay, (mask & 4) != 0 ? null : callback);
    }
}
