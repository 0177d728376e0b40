/*
 * Builds, once, the fixed list of languages that can be chosen. The Java Locale constants cover
 * English, German, Italian, French and the two Chinese scripts, and LocaleManager supplies the
 * other locales.
 */
package app.language

import app.device.LocaleManager
import java.util.Locale

/**
 * The languages LocaleManager offers, each named in its own language. The codes equal what
 * LocaleManager.getSavedLocale returns after setLocale with them (Hebrew included, saved as "he").
 */
object Languages {
    /**
     * This is declared before all because property initializers run in order, and all reads it
     * while it is being built.
     */
    private val manager = LocaleManager.instance

    @JvmStatic
    val all: List<Language> = listOf(
        Language(Locale.ENGLISH, "English"),
        Language(Locale.GERMAN, "Deutsch"),
        Language(Locale.ITALIAN, "Italiano"),
        Language(Locale.FRENCH, "Français"),
        Language(manager.localeGreek, "Ελληνικά"),
        Language(manager.localeHebrew, "עברית"),
        Language(manager.localePolish, "Polski"),
        Language(manager.localePortuguese, "Português"),
        Language(manager.localeSpanish, "Español"),
        Language(manager.localeHungarian, "Magyar"),
        Language(manager.localeCzech, "Čeština"),
        Language(manager.localeSlovak, "Slovenčina"),
        Language(manager.localeUkrainian, "Українська"),
        Language(Locale.SIMPLIFIED_CHINESE, "简体中文"),
        Language(Locale.TRADITIONAL_CHINESE, "繁體中文")
    )
}
