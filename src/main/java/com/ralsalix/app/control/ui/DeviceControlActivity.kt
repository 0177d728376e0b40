/*
 * Runs the control screen for one connected device: it reads a Device from the launching intent,
 * passes it to ControlPresenter, and swaps warming, countdown, timer and minute-picker fragments
 * into one container as the presenter and ControlLayout report changes. Screen requests from the
 * layout go through a Handler with a short delay, and a warming message is posted after each
 * resume. showFragment clears every pending Handler message, so a queued screen change or warming
 * timeout is dropped once another fragment is shown. The presenter is attached in onCreate, polls
 * from onResume to onPause, and is released in onDestroy. A second back press within two seconds
 * returns to the search screen.
 */
package com.ralsalix.app.control.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ralsalix.app.R
import com.ralsalix.app.base.BaseActivity
import app.ui.base.BaseFragment
import com.ralsalix.app.control.model.ControlMode
import com.ralsalix.app.control.model.FoodPortion
import com.ralsalix.app.control.presenter.ControlPresenter
import com.ralsalix.app.control.ui.warming.WarmingFragment
import app.device.NotificationHelper
import app.device.TemperaturePrefs
import app.devices.db.Device
import app.rename.DialogController
import com.ralsalix.app.scanning.SearchActivity
import app.ui.callback.ProgressCallback
import app.ui.callback.StateListener
import app.ui.countdown.HeatingCountDownFragment
import app.ui.picker.MinutesPickerFragment
import app.ui.timer.TimerFragment
import com.ralsalix.app.updater.UpdateActivity
import com.ralsalix.app.util.ToastUtil
import device.protocol.DeviceModel

/**
 * The activity is the listener passed to presenter.attach and to mainControlLayout.setListener,
 * and the overrides below are those callbacks.
 */
class DeviceControlActivity : BaseActivity(), StateListener, ProgressCallback,
    ControlLayout.Listener {

    companion object {
        private const val TAG = "ControlActivity"
        /**
         * Length of the window in which a second back press leaves the screen.
         */
        private const val EXIT_DELAY_MS = 2000L
        /**
         * Wait after resume before the warming screen is shown, provided the device is still not
         * heating by then.
         */
        private const val WARMING_DELAY_MS = 2000L

        private const val MSG_CHANGE_SCREEN = 100
        private const val MSG_SHOW_WARMING = 101

        /**
         * The device goes in as a parcelable extra under the same key that handleDeviceIntent
         * reads, so the two keys must stay equal.
         */
        fun start(context: Context, device: Device) {
            val starter = Intent(context, DeviceControlActivity::class.java)
                .apply {
                    putExtra("EXTRA_DEVICE_DATA", device)
                }
            context.startActivity(starter)
        }
    }

    private val presenter = ControlPresenter()

    private lateinit var mainControlLayout: ControlLayout
    private lateinit var updaterButton: View
    /**
     * Created while the activity is constructed, so messages run on the main thread's looper.
     */
    private val handler: Handler = Handler { msg -> handleMessage(msg) }

    /**
     * True from the first back press until EXIT_DELAY_MS later, and handed to presenter.release in
     * onDestroy as the user-exit flag.
     */
    private var exitPending = false

    private val dialogController: DialogController by lazy { DialogController() }

    /**
     * Clearing all messages first also cancels any pending screen change, so only this warming
     * message is left in the queue.
     */
    private fun scheduleScreenTimeout() {
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessageDelayed(MSG_SHOW_WARMING, WARMING_DELAY_MS)
    }

    /**
     * Runs from MSG_CHANGE_SCREEN and closes any open dialog first. The countdown containers start
     * heating only if the presenter allows it, and otherwise only show a toast. Containers without
     * a case are ignored.
     */
    private fun changeScreen(screen: ControlLayout.Container) {
        Log.d(TAG, "Changing screen to $screen")

        dismissDialog()

        when (screen) {
            ControlLayout.Container.WARMING -> {
                presenter.prepareWarming()
                showWarming()
                NotificationHelper.cancelNotification(this)
            }

            ControlLayout.Container.COUNTDOWN, ControlLayout.Container.COUNTDOWN_EXTRA -> {
                if (presenter.canStartHeating()) {
                    presenter.startHeating()
                    if (screen === ControlLayout.Container.COUNTDOWN_EXTRA) {
                        showCountDownExtra()
                    } else {
                        showCountDownIfHeating()
                    }
                } else {
                    ToastUtil.show(this, getString(R.string.could_not_start_heating))
                }
            }

            ControlLayout.Container.TIMER -> {
                showTimer()
            }

            ControlLayout.Container.TIME_PICKER -> {
                showTimePicker()
            }

            else -> {
            }
        }
    }

    private fun handleDeviceIntent(intent: Intent?) {
        // A missing intent or a missing extra returns early and leaves the presenter's current
        // device unchanged.
        val device = intent?.getParcelableExtra<Device>("EXTRA_DEVICE_DATA")
            ?: return

        // Only these two product IDs set a logo; any other device keeps whatever logo the layout
        // already shows.
        when (device.productId) {
            DeviceModel.VariantFiveDevice.INSTANCE.productId -> {
                mainControlLayout.setLogoImage(DeviceModel.VariantFiveDevice.INSTANCE.type)
            }

            DeviceModel.VariantFourDevice.INSTANCE.productId -> {
                mainControlLayout.setLogoImage(DeviceModel.VariantFourDevice.INSTANCE.type)
            }
        }

        presenter.setDevice(device)
        presenter.refresh()
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // Only onContainerSelected posts this message, and it always puts a
            // ControlLayout.Container in obj.
            MSG_CHANGE_SCREEN -> changeScreen(msg.obj as ControlLayout.Container)
            MSG_SHOW_WARMING -> showWarmingIfNeeded()
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false
    }

    /**
     * The lookup uses the class-name tag that showFragment assigns, so it finds the warming
     * fragment only if it was added through showFragment.
     */
    private fun shouldShowWarming(): Boolean = !presenter.isHeating
            && supportFragmentManager.findFragmentByTag(WarmingFragment::class.java.name) !is WarmingFragment

    private fun onUpdaterButtonClick(view: View) {
        openUpdater()
    }

    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        // Consuming the insets after padding the root stops child views from applying the
        // system-bar insets a second time.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Returns early if a countdown fragment is already added and resumed, so a repeated callback
     * does not stack a second one.
     */
    private fun showCountDown() {
        val isCounting =
            supportFragmentManager.findFragmentByTag(HeatingCountDownFragment::class.java.name)
        if (isCounting is HeatingCountDownFragment && isCounting.isAdded && isCounting.isResumed) {
            return
        }

        Log.d(TAG, "showCountDown")

        // The extra countdown time is left at its default here
        showFragment(
            HeatingCountDownFragment.Companion.create(
                presenter.progress,
                null,
                presenter.device?.isGoDevice == true
            )
        )
        mainControlLayout.showContainer(ControlLayout.Container.COUNTDOWN)
    }

    /**
     * Applies the same added-and-resumed guard as showCountDown and then delegates to it.
     */
    private fun showCountDownIfHeating() {
        val isCounting =
            supportFragmentManager.findFragmentByTag(HeatingCountDownFragment::class.java.name)
        if (isCounting is HeatingCountDownFragment && isCounting.isAdded && isCounting.isResumed) {
            return
        }

        Log.d(TAG, "showCountDownFragmentIfHeating")
        showCountDown()
    }

    /**
     * Differs from showCountDown by passing presenter.heatingStartTime and by selecting the
     * COUNTDOWN_EXTRA container.
     */
    private fun showCountDownExtra() {
        val countDown =
            supportFragmentManager.findFragmentByTag(HeatingCountDownFragment::class.java.name)
        if (countDown is HeatingCountDownFragment && countDown.isAdded && countDown.isResumed) {
            return
        }

        Log.d(TAG, "showCountDownModified")

        showFragment(
            HeatingCountDownFragment.Companion.create(
                presenter.progress,
                presenter.heatingStartTime,
                presenter.device?.isGoDevice == true
            )
        )
        mainControlLayout.showContainer(ControlLayout.Container.COUNTDOWN_EXTRA)
    }

    private fun showFragment(fragment: BaseFragment) {
        // Clears every pending message on this handler, so any queued screen change and the warming
        // timeout are dropped whenever a fragment is shown.
        handler.removeCallbacksAndMessages(null)
        supportFragmentManager.beginTransaction().let { transaction ->
            transaction.setCustomAnimations(
                fragment.enterAnimResId,
                fragment.exitAnimResId
            )
            // The class name is used as the tag, which the findFragmentByTag guards in this class
            // rely on.
            transaction.replace(R.id.fragmentContainer, fragment, fragment.javaClass.name)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Opens the picker with the presenter's current and maximum minutes unless a picker is already
     * resumed.
     */
    private fun showTimePicker() {
        val picker = supportFragmentManager.findFragmentByTag(MinutesPickerFragment::class.java.name)
        if (picker is MinutesPickerFragment && picker.isAdded && picker.isResumed) {
            return
        }

        Log.d(TAG, "showTimePicker")

        showFragment(
            MinutesPickerFragment.Companion.newInstance(
                presenter.pickerMinutes,
                presenter.pickerMaxMinutes
            )
        )
        mainControlLayout.showContainer(ControlLayout.Container.TIME_PICKER)
    }

    private fun showTimer() {
        val isTimer = supportFragmentManager.findFragmentByTag(TimerFragment::class.java.name)
        // Unlike the other show methods, the container is switched to TIMER even when the timer
        // fragment is already showing.
        if (isTimer !is TimerFragment || !isTimer.isAdded || !isTimer.isResumed) {
            Log.d(TAG, "showTimerFragment")
            showFragment(
                TimerFragment.Companion.newInstance(
                    System.currentTimeMillis() + presenter.remainingSeconds * 1000L,
                    presenter.progress,
                    presenter.mode,
                    presenter.foodPortion,
                    presenter.device?.isGoDevice == true
                )
            )
        }
        mainControlLayout.showContainer(ControlLayout.Container.TIMER)
    }

    private fun showWarming() {
        val isCounting =
            supportFragmentManager.findFragmentByTag(WarmingFragment::class.java.name)
        if (isCounting is WarmingFragment && isCounting.isAdded && isCounting.isResumed) {
            return
        }

        Log.d(TAG, "showWarming")

        // The charging flag and the portion are read from the presenter when the fragment is
        // built, not kept up to date by this activity.
        showFragment(WarmingFragment.create(presenter.foodPortion, presenter.progress, presenter.isCharging))
        mainControlLayout.showContainer(ControlLayout.Container.WARMING)
        presenter.warmingShown()
    }

    /**
     * Also called directly from onResume, so warming can appear at once as well as after the
     * delayed message.
     */
    private fun showWarmingIfNeeded() {
        if (shouldShowWarming()) {
            showWarming()
        }
    }

    override fun onCancel() {
        dialogController.show(supportFragmentManager)
    }

    /**
     * The slider value is stored as picker minutes before the layout redraws its mode display.
     */
    override fun onProgressChanged(progress: Int) {
        presenter.setPickerMinutes(progress)
        mainControlLayout.refreshMode()
    }

    override fun dismissDialog() {
        dialogController.dismiss()
    }

    override fun onHold() {
        mainControlLayout.setHoldText(getString(R.string.hold_to_stop))
    }

    override fun onStartHeating() {
        onHold()
    }

    override fun onHeatingChanged(heat: Boolean) {
        mainControlLayout.setStopEnabled(heat)
    }

    override fun onShowCountDown() {
        showCountDown()
    }

    override fun onShowNotification() {
        NotificationHelper.showNotification(this, presenter.device)
    }

    /**
     * Only a pending warming message is replaced; a queued screen change survives. The 100 ms
     * message still passes through shouldShowWarming.
     */
    override fun onShowWarming() {
        handler.removeMessages(MSG_SHOW_WARMING)
        handler.sendEmptyMessageDelayed(MSG_SHOW_WARMING, 100)
    }

    override fun onShowCountDownExtra() {
        showCountDownExtra()
    }

    /**
     * The notification is always cancelled, but the screen moves to warming only while a countdown
     * fragment is on screen.
     */
    override fun onIdle() {
        NotificationHelper.cancelNotification(this)
        val isCounting =
            supportFragmentManager.findFragmentByTag(HeatingCountDownFragment::class.java.name)
        if (isCounting is HeatingCountDownFragment && isCounting.isAdded && isCounting.isResumed) {
            showWarming()
        }
    }

    override fun onRemainingTimeChanged() {
        mainControlLayout.setStartNowCountDown(presenter.remainingSeconds)
    }

    override fun onShowModeSelector() {
        mainControlLayout.showModeSelector()
    }

    /**
     * The presenter is updated first so that displayProgress reflects the new mode.
     */
    override fun onModeChanged(mode: ControlMode) {
        presenter.applyChange(mode = mode)

        mainControlLayout.setAmount(presenter.displayProgress)
    }

    override fun onFoodPortionChanged(progress: Int, amount: FoodPortion) {
        presenter.applyChange(progress, amount = amount)

        mainControlLayout.setAmount(presenter.displayProgress)
    }

    /**
     * Launching the updater and finishing happen only when a device is set; otherwise only the
     * dialog is dismissed.
     */
    fun openUpdater() {
        dismissDialog()
        presenter.device?.let { device ->
            UpdateActivity.start(this, device, presenter.hasFirmware)
            finish()
        }
    }

    /**
     * A null device falls through to the one-hour text.
     */
    fun updateCountDownStartText() {
        val device = presenter.device
        val text = getString(
            if (device?.isGoDevice == true) R.string.start_now_range
            else R.string.start_now_range_one_hour
        )
        mainControlLayout.setCountDownStartNowTextRange(text)
        presenter.countDownTextShown()
    }

    /**
     * Debounces selections: each call cancels every pending message, so only the last selection
     * within 250 ms changes the screen, and the warming timeout is dropped as well.
     */
    override fun onContainerSelected(screen: ControlLayout.Container) {
        handler.removeCallbacksAndMessages(null)
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_SCREEN, screen), 250)
    }

    /**
     * Integer division drops the seconds, so 150 s becomes 2 minutes. The time label changes only
     * while isTimeSet is false.
     */
    override fun onPostponedTimeChanged(seconds: Int, formattedTime: String, isTomorrow: Boolean) {
        presenter.setPostponedMinutes(seconds / 60)
        if (!presenter.isTimeSet) {
            var displayTime = formattedTime
            if (isTomorrow) {
                // On a next-day time the formatted string is wrapped in the "tomorrow" resource.
                displayTime = getString(R.string.time_tomorrow, displayTime)
            }
            mainControlLayout.setTime(displayTime)
        }
    }

    override fun onExit() {
        ToastUtil.show(this, getString(R.string.connection_dropped))
        SearchActivity.start(this)
        finish()
    }

    override fun onTemperatureChanged() {
        mainControlLayout.setTemperature(presenter.currentTemperature, useFahrenheit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acrivity_device_control)

        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mainControlLayout = findViewById(R.id.mainControlLayout)
        updaterButton = mainControlLayout.findViewById(R.id.updaterButton)

        mainControlLayout.setListener(this)
        updaterButton.setOnClickListener(this::onUpdaterButtonClick)

        ViewCompat.setOnApplyWindowInsetsListener(
            mainControlLayout,
            this::applyWindowInsets
        )

        // The presenter is attached before handleDeviceIntent calls setDevice and refresh.
        presenter.attach(this)
        handleDeviceIntent(intent)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Reached only on a second press within EXIT_DELAY_MS of the first.
                if (exitPending) {
                    SearchActivity.start(this@DeviceControlActivity)
                    finish()
                    return
                }
                exitPending = true
                ToastUtil.show(this@DeviceControlActivity, getString(R.string.press_twice_to_exit))

                // Posted on the view, not the handler, whose queue is cleared on every screen change.
                mainControlLayout.postDelayed({
                    exitPending = false
                }, EXIT_DELAY_MS)
            }
        })

        // Has to follow handleDeviceIntent, because the text choice reads presenter.device.
        updateCountDownStartText()
        initBaseUi()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy(). Exit by user - $exitPending")
        // Clearing the listener and the message queue keeps delayed screen changes from running
        // after destruction.
        mainControlLayout.setListener(null)
        handler.removeCallbacksAndMessages(null)
        presenter.release(exitPending)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleDeviceIntent(intent)
    }

    override fun onPause() {
        Log.d(TAG, "onPause()")
        // Polling is paused while the screen is in the background and restarted in onResume.
        presenter.stopPolling()
        super.onPause()
    }

    /**
     * Read again on every resume, so a unit change made elsewhere takes effect on return.
     */
    private var useFahrenheit = false

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
        // Must be read before onTemperatureChanged, which passes useFahrenheit to the status view.
        useFahrenheit = TemperaturePrefs.instance.isFahrenheit(this)
        onTemperatureChanged()
        onRemainingTimeChanged()
        presenter.startPolling()
        // Warming may show at once here, and scheduleScreenTimeout then posts another check two
        // seconds later.
        showWarmingIfNeeded()
        scheduleScreenTimeout()
        presenter.refresh()
    }
}
