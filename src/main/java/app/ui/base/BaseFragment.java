/*
 * Base for fragments that subscribe to the default EventBus only between onStart and onStop,
 * declare their transition animations, and locate the host that handles their callbacks.
 */
package app.ui.base;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment shown in the control screen. It names its enter and exit animations and receives bus
 * events while started.
 */
public abstract class BaseFragment extends Fragment {

    /** Enter animation. */
    public abstract int getEnterAnimResId();

    /** Exit animation. */
    public abstract int getExitAnimResId();

    /** The parent fragment or else the activity, when it is a ParentHost; otherwise null. */
    public static ParentHost getParentHost(Fragment fragment) {
        Fragment parent = fragment.getParentFragment();
        // The parent fragment is checked first. A parent that is not a ParentHost falls through to
        // the activity, and getActivity is null while the fragment is detached.
        if (parent instanceof ParentHost) {
            return (ParentHost) parent;
        }
        return fragment.getActivity() instanceof ParentHost ? (ParentHost) fragment.getActivity() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Gives every subclass at least one subscriber method, so register succeeds even when the
     * subclass declares none. With Object as its type it can be handed any posted event on the
     * main thread, and by default it does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReceived(Object event) {
    }
}
