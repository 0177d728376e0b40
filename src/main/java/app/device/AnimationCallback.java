package app.device;

import android.view.animation.Animation;

/**
 * Base class for animation lifecycle listeners
 */
public abstract class AnimationCallback implements Animation.AnimationListener {
}
