/*
 * Styles the platform TimePicker's hour, minute and AM/PM wheels and the divider between them from
 * XML attributes: a text color, a pixel text size and an optional font loaded from assets. The
 * framework's own child views are found by resource name in the android package. From API 29 the
 * wheels are styled through public setters. On older versions they are styled by reflection on
 * NumberPicker's private fields, and only when a font was given. All of this runs once, in init.
 */
package com.ralsalix.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import app.device.DisplayUtils
import app.device.TimeFormatPrefs
import com.ralsalix.app.R
import java.lang.reflect.Field

class StylizedTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = android.R.attr.timePickerStyle) :
    TimePicker(context, attrs, defStyleAttr)
{
    init {
        // Without attrs these stay as they are: color 0 (fully transparent), size 0 px and no
        // font.
        var textColor = 0
        var fontPath: String? = null
        var font: Typeface? = null
        var textSize = 0f
        if (attrs != null) {

            val a = context.obtainStyledAttributes(attrs, R.styleable.StylizedTimePicker)
            try {
                textColor = a.getColor(R.styleable.StylizedTimePicker_textColor, Color.WHITE)
                textSize = a.getDimension(R.styleable.StylizedTimePicker_textSize, 0f)
                fontPath = a.getString(R.styleable.StylizedTimePicker_fontPath)
                // font stays null when fontPath is not set.
                font = fontPath?.let { Typeface.createFromAsset(context.assets, it) }
            } finally {
                // Recycling in finally returns the TypedArray even if loading the font throws.
                a.recycle()
            }
        }

        // These ids name views inside the framework's TimePicker layout. The casts below expect
        // each one to be present and of that type.
        val hourId = resources.getIdentifier("hour", "id", "android")
        val minuteId = resources.getIdentifier("minute", "id", "android")
        val amPmId = resources.getIdentifier("amPm", "id", "android")
        val dividerId = resources.getIdentifier("divider", "id", "android")

        val hourtxt = findViewById<View>(hourId) as NumberPicker
        val minutetxt = findViewById<View>(minuteId) as NumberPicker
        val amPmTxt = findViewById<View>(amPmId) as NumberPicker
        val dividertxt = findViewById<View>(dividerId) as TextView

        dividertxt.setTextColor(textColor)
        dividertxt.setTypeface(font)
        // COMPLEX_UNIT_PX because getDimension already converted the attribute to pixels.
        dividertxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        dividertxt.invalidate()

        setIs24HourView(!TimeFormatPrefs.instance.isUsTime(context)) // 12-hour view when TimeFormatPrefs.isUsTime(context) is true, 24-hour view otherwise

        // From API 29, NumberPicker has public setTextColor and setTextSize. The size setter takes
        // pixels, as getDimension gave them. On this path the font reaches only the divider, not
        // the pickers.
        if (Build.VERSION.SDK_INT >= 29) {
            hourtxt.setTextColor(textColor)
            hourtxt.setTextSize(textSize)
            minutetxt.setTextColor(textColor)
            minutetxt.setTextSize(textSize)
            amPmTxt.setTextColor(textColor)
            amPmTxt.setTextSize(textSize)
            
        } else if (font != null) {
             //Before API 29, style the pickers through NumberPicker's private fields via reflection.
            for (i in 0 until hourtxt.childCount) {
                // The wheel paint and divider writes repeat once for each child. Only EditText
                // children pass the cast below. For any other child the cast throws after the
                // paint is already set, and the empty catch swallows it, so a failure leaves the
                // remaining styling undone without an error.
                val child = hourtxt.getChildAt(i)
                try {
                    val selectionDividerField = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
                    val selectorWheelPaintField = NumberPicker::class.java.getDeclaredField("mSelectorWheelPaint")
                    //set numberpicker default fields to work with reflection
                    selectorWheelPaintField.isAccessible = true
                    selectionDividerField.isAccessible = true
                    val selectorWheelPaint = selectorWheelPaintField.get(hourtxt) as Paint
                    selectorWheelPaint.color = textColor
                    selectorWheelPaint.typeface = font
                    // The wheel paint gets textSize passed through DisplayUtils.spToPx, while the
                    // EditText below gets it through its textSize property.
                    selectorWheelPaint.textSize = DisplayUtils.spToPx(hourtxt.context, textSize)
                    (child as EditText).setTextColor(textColor)
                    child.typeface = font
                    child.textSize = textSize
                    child.invalidate()
                    //change divider of numberpicker
                    selectionDividerField[hourtxt] = ColorDrawable(textColor)
                    // Access is switched off again on the cached Field objects once the writes are
                    // done.
                    selectorWheelPaintField.isAccessible = false
                    selectionDividerField.isAccessible = false
                    hourtxt.invalidate() //let the numberpicker know it 's been changed
                } catch (e: Exception) {
                }
            }
            for (i in 0 until minutetxt.childCount) {
                // Same steps as the hour loop, applied to the minute wheel.
                val child = minutetxt.getChildAt(i)

                try {
                    val selectionDividerField: Field = NumberPicker::class.java.getDeclaredField("mSelectionDivider")

                    val selectorWheelPaintField: Field = NumberPicker::class.java.getDeclaredField("mSelectorWheelPaint")
                    //set numberpicker default fields to work with reflection
                    selectorWheelPaintField.isAccessible = true
                    selectionDividerField.isAccessible = true
                    val selectorWheelPaint = selectorWheelPaintField.get(minutetxt) as Paint
                    selectorWheelPaint.color = textColor
                    selectorWheelPaint.typeface = font
                    selectorWheelPaint.textSize = DisplayUtils.spToPx(minutetxt.context, textSize)
                    (child as EditText).setTextColor(textColor)
                    child.typeface = font
                    child.textSize = textSize
                    child.invalidate()
                    //change divider of numberpicker
                    selectionDividerField[minutetxt] = ColorDrawable(textColor)
                    selectorWheelPaintField.isAccessible = false
                    selectionDividerField.isAccessible = false
                    minutetxt.invalidate()
                } catch (e: Exception) {
                }
            }
            for (i in 0 until amPmTxt.childCount) {
                val child = amPmTxt.getChildAt(i)
                try {
                    // tempClass starts as NumberPicker itself, so the superclass step is skipped
                    // and both fields are read from NumberPicker.
                    var tempClass: Class<*> = NumberPicker::class.java
                    if (tempClass != NumberPicker::class.java) {
                        tempClass = tempClass.superclass ?: tempClass
                    }

                    val pf = tempClass.getDeclaredField("mSelectionDivider")
                    val f = tempClass.getDeclaredField("mSelectorWheelPaint")
                    f.isAccessible = true
                    pf.isAccessible = true
                    val paint = f.get(amPmTxt) as Paint
                    paint.color = textColor
                    paint.typeface = font
                    paint.textSize = DisplayUtils.spToPx(amPmTxt.context, textSize)

                    (child as EditText).setTextColor(textColor)
                    child.typeface = font
                    child.textSize = textSize
                    child.invalidate()
                    // The AM/PM wheel's selection lines take the text color too.
                    pf[amPmTxt] = ColorDrawable(textColor)

                    f.isAccessible = false
                    pf.isAccessible = false
                    amPmTxt.invalidate()
                } catch (e: Exception) {
                }
            }
        }
        // A final redraw of the divider and the whole picker after every branch has applied its
        // changes.
        dividertxt.invalidate()
        invalidate()
    }
}
