/*
 * A minutes wheel, built on NumberPicker, that offers the values 1 to 60 and shows each one as two
 * digits. It is styled from the MinutesPicker XML attributes: text color (white by default), text
 * size (0 by default) and an optional font loaded from assets. On API 29 and above only the public
 * color and size setters are used, and the typeface is not applied. On older versions the color,
 * font and size are pushed into NumberPicker's private wheel paint, divider and child EditText by
 * reflection, and this happens only when a font path is set.
 */
package com.ralsalix.app.control.ui.timepicker

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.EditText
import android.widget.NumberPicker
import app.device.DisplayUtils
import com.ralsalix.app.R

class MinutesPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = android.R.attr.numberPickerStyle
) : NumberPicker(context, attrs, defStyle) {

    init {

        // Both branches below assign these two vals exactly once. typeFace stays null when there
        // are no attrs or no fontPath.
        val defaultColor: Int
        val textSize: Float
        var typeFace: Typeface? = null

        if (attrs != null) {
            val styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.MinutesPicker
            )

            try {
                defaultColor = styledAttributes.getColor(
                    R.styleable.MinutesPicker_textColor,
                    Color.WHITE
                )
                // getDimension returns pixels, and it falls back to 0f when the attribute is
                // missing.
                textSize = styledAttributes.getDimension(
                    R.styleable.MinutesPicker_textSize,
                    0f)

                val fontPath = styledAttributes.getString(R.styleable.MinutesPicker_fontPath)
                // With no fontPath there is no typeface, and so the older-platform styling block
                // below is skipped entirely.
                typeFace = fontPath?.let { Typeface.createFromAsset(context.assets, it) }

            } finally {
                // Recycling sits in finally so the TypedArray is returned even if createFromAsset
                // throws.
                styledAttributes.recycle()
            }
        } else {
            defaultColor = Color.WHITE
            textSize = 0f
        }

        minValue = 1
        maxValue = 60
        // For example, 5 shows as "05" and 60 as "60".
        setFormatter { formatMinutes(it) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(defaultColor)
            // getDimension already gave pixels, which this setter takes.
            setTextSize(textSize)
        } else {

            typeFace?.apply {

                // Older platforms only allow styling the wheel through NumberPicker's private fields
                var clazz: Class<*> = MinutesPicker::class.java
                // clazz starts as MinutesPicker, whose direct superclass is NumberPicker, so it
                // becomes NumberPicker. getDeclaredField only finds fields declared on that exact
                // class.
                if (clazz != NumberPicker::class.java) {
                    val superclass = clazz.superclass
                    if (superclass != null) {
                        clazz = superclass
                    }
                }

                // The field lookup and paint update run once per child. A child that is not an
                // EditText fails the cast, the catch swallows the exception, and the rest of that
                // child's styling is skipped.
                for (i in 0 until childCount) {

                    val numberPickerChild = getChildAt(i)
                    try {

                        val selectionDivider = clazz.getDeclaredField("mSelectionDivider")
                        val selectorWheelPaint = clazz.getDeclaredField("mSelectorWheelPaint")

                        selectorWheelPaint.isAccessible = true
                        selectionDivider.isAccessible = true

                        (selectorWheelPaint.get(this@MinutesPicker) as Paint).apply {
                            color = defaultColor
                            typeface = typeFace
                            this.textSize = DisplayUtils.spToPx(getContext(), textSize)
                        }

                        (numberPickerChild as EditText).apply {
                            setTextColor(defaultColor)
                            setTypeface(typeFace)
                            setTextSize(textSize)
                            invalidate()
                        }

                        // The selection divider is replaced with a solid drawable in the text
                        // color.
                        selectionDivider.set(this@MinutesPicker, ColorDrawable(defaultColor))

                        // Accessibility is switched back off after the writes, but only when no
                        // exception was thrown earlier in the iteration.
                        selectorWheelPaint.isAccessible = false
                        selectionDivider.isAccessible = false

                        invalidate()

                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    companion object {

        /**
         * String.format uses the default locale for the digits.
         */
        private fun formatMinutes(value: Int) = String.format("%02d", value)
    }
}
