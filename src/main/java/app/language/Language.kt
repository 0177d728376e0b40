package app.language

import java.util.Locale

/**
 * One offered language: its locale, its name in that language, and whether it is the saved one.
 */
data class Language(val code: Locale, val name: String, val isSelected: Boolean = false)
