/*
 * The presenter for the control screen. attach registers it on the event bus, setDevice picks the
 * box, and refresh either connects or asks for status. Polling then asks for status every second.
 * Letter commands from the box update the temperature, the remaining time and the program, and 'D'
 * state bits drive the heating transitions reported to the listener. isHeating and confirmed
 * together decide when a stop reported by the box ends the program on screen. release stops the
 * polling and leaves the bus.
 */
package com.ralsalix.app.control.presenter

import android.os.Handler
import android.os.Looper
import app.devices.db.Device
import app.ui.callback.StateListener
import com.ralsalix.app.RalsaLix
import com.ralsalix.app.ble.BleWrapper
import com.ralsalix.app.control.model.ControlMode
import com.ralsalix.app.control.model.FoodPortion
import com.ralsalix.app.events.UploadEvent
import device.protocol.CommandMessage
import device.protocol.CommandParser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Talks to the box of the control screen: sends the chosen program, stop and status requests, and
 * turns the box's events into StateListener calls.
 */
class ControlPresenter {

    private companion object {
        const val POLL_MS = 1000L
        /**
         * 100 and 101 are the codes this presenter treats as the Bluetooth service coming up and
         * going away; 401 and 403 are the link codes posted by BluetoothService.
         */
        const val SERVICE_UP = 100
        const val LINK_UP = 401
        const val LINK_LOST = 403
        const val SERVICE_LOST = 101
    }

    private var listener: StateListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Asks for status at once, then re-posts itself every POLL_MS. stopPolling removes the pending
     * run.
     */
    private val poll = object : Runnable {
        override fun run() {
            requestStatus()
            handler.postDelayed(this, POLL_MS)
        }
    }

    /**
     * Read from the application object on every access, not cached.
     */
    private val ble: BleWrapper get() = RalsaLix.getInstance().bleWrapper

    var device: Device? = null
        private set
    var mode: ControlMode = ControlMode.FastHeat
        private set
    var foodPortion: FoodPortion = FoodPortion.MEDIUM
        private set
    /** Target temperature in °C; the box reports it as `I`. */
    var progress: Int = 70
        private set
    /** Current temperature in °C, from the box's `t`. */
    var currentTemperature: Int = 0
        private set
    var isHeating = false
        private set
    var isCharging = false
        private set
    var isTimeSet = false
        private set
    /** When a postponed program starts, in epoch ms; null when it starts at once. */
    var heatingStartTime: Long? = null
        private set
    /** Keep-warm minutes chosen in the minutes picker. */
    var pickerMinutes = 30
        private set
    /**
     * Delay before a program starts, set through setPostponedMinutes; 0 means it starts at once.
     */
    private var postponedMinutes = 0
    /**
     * Seconds left as last reported by the box in 'r'; startHeating seeds it with the program
     * length.
     */
    private var boxRemaining = 0
    /**
     * Set by the first status request on a connected link. A later loss is only acted on while it
     * is true, and onLinkLost clears it, so each loss triggers onExit once.
     */
    private var linkUp = false
    /** False from a start until the box reports the program running. */
    private var confirmed = true

    /**
     * Example: a Go device allows up to 120 picker minutes, any other device 60.
     */
    val pickerMaxMinutes: Int get() = if (device?.isGoDevice == true) 120 else 60

    /** Length of the chosen program in seconds. */
    val displayProgress: Int
        get() = when (mode) {
            ControlMode.KeepWarm -> pickerMinutes * 60
            // Example with MEDIUM, which is 25 minutes: fast heat gives 1500 s, gentle heat 25 ×
            // 90 = 2250 s, and keep warm with the default picker value of 30 gives 1800 s.
            ControlMode.GentleHeat -> foodPortion.minutes * 90
            else -> foodPortion.minutes * 60
        }

    /** While heating, what the box reports as left; otherwise the chosen program's length. */
    val remainingSeconds: Int get() = if (isHeating) boxRemaining else displayProgress

    val hasFirmware: Boolean get() = device?.firmwareVersion?.isNotEmpty() == true

    fun attach(view: StateListener) {
        listener = view
        // Registering the same subscriber twice would make EventBus throw, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun release(userExit: Boolean) {
        stopPolling()
        EventBus.getDefault().unregister(this)
        listener = null
        // Leaving for the search screen drops the link; other exits keep it for the next screen.
        if (userExit) ble.stop()
    }

    fun setDevice(device: Device) {
        this.device = device
    }

    /** Connects to the device if needed, else asks the box for its status. */
    fun refresh() {
        val address = device?.address ?: return
        // After a connect, status is requested when the LINK_UP event arrives.
        if (ble.isConnected) requestStatus() else ble.connect(address)
        listener?.onRemainingTimeChanged()
    }

    fun startPolling() {
        // Removing first ensures that repeated calls never run two polling loops.
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    fun stopPolling() {
        handler.removeCallbacks(poll)
    }

    fun canStartHeating(): Boolean = device != null && ble.isConnected

    fun startHeating() {
        // Each frame is built from the mode number, the delay in minutes, the target temperature
        // and the program length in seconds, then sent in order.
        val frames = CommandParser.INSTANCE.buildFrameList(mode.value, postponedMinutes, progress, displayProgress)
        frames.forEach { ble.sendMessage(it as String) }
        // Example: 10 postponed minutes give the current time plus 600000 ms.
        heatingStartTime = if (postponedMinutes > 0) System.currentTimeMillis() + postponedMinutes * 60_000L else null
        isTimeSet = postponedMinutes > 0
        // Seeded so that remainingSeconds shows the full program until the box sends its first
        // 'r'.
        boxRemaining = displayProgress
        isHeating = true
        // Until a 'D' report shows the program running, idle state bits are ignored, so the box's
        // state from before the start cannot end the program.
        confirmed = false
        listener?.onHeatingChanged(true)
        listener?.onStartHeating()
        listener?.onShowNotification()
    }

    /** Back to the warming screen: a running program is stopped and the timer is cleared. */
    fun prepareWarming() {
        if (isHeating) {
            // The parser's header commands are sent, and the heating state is dropped locally
            // without waiting for the box.
            CommandParser.INSTANCE.headerCommands.forEach { ble.sendMessage(it) }
            isHeating = false
            listener?.onHeatingChanged(false)
        }
        postponedMinutes = 0
        isTimeSet = false
        heatingStartTime = null
    }

    fun warmingShown() {
        listener?.onRemainingTimeChanged()
    }

    fun countDownTextShown() {
        listener?.onRemainingTimeChanged()
    }

    /** Minutes chosen in the minutes picker. */
    fun setPickerMinutes(minutes: Int) {
        pickerMinutes = minutes
    }

    fun setPostponedMinutes(minutes: Int) {
        postponedMinutes = minutes
    }

    fun applyChange(progress: Int = this.progress, mode: ControlMode = this.mode, amount: FoodPortion = foodPortion) {
        this.progress = progress
        this.mode = mode
        foodPortion = amount
    }

    private fun requestStatus() {
        if (ble.isConnected) {
            linkUp = true
            // Requests the status of slot 0; the replies come back as CommandMessages through
            // onCommand.
            ble.sendMessage(CommandParser.INSTANCE.formatSlot(0))
        } else if (linkUp) {
            // The link went away since the last poll, which is noticed even if no 403 event
            // arrives.
            onLinkLost()
        }
    }

    private fun onLinkLost() {
        linkUp = false
        stopPolling()
        listener?.onExit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLinkEvent(event: UploadEvent) {
        if (event !is UploadEvent.DataEvent) return
        when (event.code) {
            // The Bluetooth service may come up after the screen asked for the link.
            SERVICE_UP -> refresh()
            LINK_UP -> requestStatus()
            // Losses before any link was up are ignored, so a failed first connect does not close
            // the screen.
            LINK_LOST, SERVICE_LOST -> if (linkUp) onLinkLost()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommand(message: CommandMessage) {
        val value = message.data
        when (message.command) {
            't' -> {
                currentTemperature = value
                listener?.onTemperatureChanged()
            }
            'r' -> boxRemaining = value
            'I' -> if (isHeating) progress = value
            'm' -> if (isHeating) mode = ControlMode.fromValue(value)
            'D' -> onState(value)
        }
    }

    private fun onState(bits: Int) {
        val parser = CommandParser.INSTANCE
        // The parser decides the bits: bit 2 means charging, and bit 1 or bit 3 means a program is
        // running.
        isCharging = parser.hasBit2(bits)
        val running = parser.hasBit1(bits) || parser.hasBit3(bits)
        if (running) {
            if (!isHeating) {
                // A program the box was already running, e.g. after reopening the screen.
                isHeating = true
                listener?.onHeatingChanged(true)
                listener?.onHold()
                listener?.onShowNotification()
                // Bit 1 shows the normal countdown; a program running on bit 3 alone shows the
                // extra countdown.
                if (parser.hasBit1(bits)) listener?.onShowCountDown() else listener?.onShowCountDownExtra()
            }
            confirmed = true
        } else if (isHeating && confirmed) {
            isHeating = false
            isTimeSet = false
            listener?.onHeatingChanged(false)
            // Stopped by the box before the program ran out.
            if (boxRemaining > 0) listener?.onCancel()
            listener?.onIdle()
        }
    }
}
