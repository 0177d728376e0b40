/*
 * Shows a warming screen whose temperature, charging flag and food portion all come from the
 * arguments bundle that create fills. onViewCreated sets the charging warning and the checked
 * portion once, then forwards later portion choices to the parent host. onResume draws the
 * temperature again in the stored unit, and 'D' messages from the event bus update the charging
 * warning while the view exists.
 */
package com.ralsalix.app.control.ui.warming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import app.device.DisplayUtils
import app.device.TemperaturePrefs
import app.ui.base.BaseFragment
import app.ui.callback.ProgressCallback
import com.ralsalix.app.R
import com.ralsalix.app.control.model.FoodPortion
import device.protocol.CommandMessage
import device.protocol.CommandParser
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The home screen of the control screen: shows the target temperature and lets the user choose the
 * food amount, which is reported to the host.
 */
class WarmingFragment : BaseFragment() {

    override fun getEnterAnimResId(): Int = R.anim.fragment_enter

    override fun getExitAnimResId(): Int = R.anim.fragment_exit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.warming_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no arguments were set; create always sets them.
        val args = requireArguments()
        val temperature = args.getInt(EXTRA_PROGRESS)
        // INVISIBLE rather than GONE keeps the warning's space in the layout, so nearby views
        // don't shift when charging toggles.
        view.findViewById<View>(R.id.chargingWarning).visibility =
            if (args.getBoolean(EXTRA_IS_CHARGING)) View.VISIBLE else View.INVISIBLE

        val portion = args.getParcelable<FoodPortion>(EXTRA_FOOD_AMOUNT) ?: FoodPortion.MEDIUM
        val group = view.findViewById<RadioGroup>(R.id.portionGroup)
        // Indexing by ordinal ties FoodPortion's declaration order to PORTION_IDS: ordinal 0
        // checks portionSmall, 1 portionMedium and 2 portionLarge. Checking before the listener is
        // attached keeps this first selection from being reported to the host.
        group.check(PORTION_IDS[portion.ordinal])
        // The reverse lookup needs checkedId to be one of PORTION_IDS. The host gets the chosen
        // portion together with the temperature from the arguments. Nothing is sent when the host
        // isn't a ProgressCallback.
        group.setOnCheckedChangeListener { _, checkedId ->
            val chosen = FoodPortion.values()[PORTION_IDS.indexOf(checkedId)]
            (BaseFragment.getParentHost(this) as? ProgressCallback)?.onFoodPortionChanged(temperature, chosen)
        }
    }

    /** The target in the unit stored now: Settings may have changed it while this screen was away. */
    override fun onResume() {
        super.onResume()
        val fahrenheit = TemperaturePrefs.instance.isFahrenheit(requireContext())
        requireView().findViewById<TextView>(R.id.warmingTemperature).text =
            getString(R.string.targetTemperature, DisplayUtils.formatTemperature(requireArguments().getInt(EXTRA_PROGRESS), fahrenheit))
    }

    /** Follows the box's state word (`D`): bit 2 is charging. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEventReceived(event: Any) {
        if (event is CommandMessage && event.command == 'D') {
            // view is null once the view is destroyed, so an event arriving then changes nothing.
            view?.findViewById<View>(R.id.chargingWarning)?.visibility =
                if (CommandParser.INSTANCE.hasBit2(event.data)) View.VISIBLE else View.INVISIBLE
        }
    }

    companion object {
        private const val EXTRA_FOOD_AMOUNT = "EXTRA_FOOD_AMOUNT"
        private const val EXTRA_PROGRESS = "EXTRA_PROGRESS"
        private const val EXTRA_IS_CHARGING = "EXTRA_IS_CHARGING"
        private val PORTION_IDS = intArrayOf(R.id.portionSmall, R.id.portionMedium, R.id.portionLarge)

        /**
         * The values go into arguments, which the framework restores with the fragment, so they
         * survive recreation.
         */
        fun create(foodPortion: FoodPortion, temperature: Int, isCharging: Boolean): WarmingFragment =
            WarmingFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_FOOD_AMOUNT, foodPortion)
                    putInt(EXTRA_PROGRESS, temperature)
                    putBoolean(EXTRA_IS_CHARGING, isCharging)
                }
            }
    }
}
