/*
 * Chooses, persists and applies the app's UI language. The chosen tag is stored lowercased under
 * "lang" in the "lang" preferences. setLocale and refreshLanguage both save the tag and then call
 * applyLocale, which changes the JVM default locale and returns a context built with the new
 * configuration. initDefaultLocale maps the system language only on its first run, which the
 * "system_lang_first_set" flag records. applyIfChanged re-applies the saved language whenever a
 * context's configuration locale differs from the default.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

/**
 * Manager for application locale and language settings.
 * Provides utilities for managing app locale, saving language preferences,
 * and applying language changes to contexts.
 */
public final class LocaleManager {

    /**
     * Single shared instance; the class holds no per-instance state, only static locales.
     */
    public static final LocaleManager instance = new LocaleManager();

    /**
     * These locales are built from bare language codes, and initDefaultLocale compares their
     * getLanguage values against the system language.
     */
    private static final Locale localeGreek = new Locale("el");
    private static final Locale localeHebrew = new Locale("iw");
    private static final Locale localePolish = new Locale("pl");
    private static final Locale localePortuguese = new Locale("pt");
    private static final Locale localeSpanish = new Locale("es");
    private static final Locale localeHungarian = new Locale("hu");
    private static final Locale localeCzech = new Locale("cs");
    private static final Locale localeSlovak = new Locale("sk");
    private static final Locale localeUkrainian = new Locale("uk");

    private LocaleManager() {
        // Singleton - prevent instantiation
    }

    public final Locale getLocaleGreek() {
        return localeGreek;
    }

    public final Locale getLocalePortuguese() {
        return localePortuguese;
    }

    public final Locale getLocaleSpanish() {
        return localeSpanish;
    }

    /**
     * Callers must use the returned context to see localized resources, because the passed context
     * keeps its old configuration.
     */
    private final Context applyLocale(Context context, String langTag) {
        Locale locale = Locale.forLanguageTag(langTag);
        // This affects later getDefaultLocale results, the lowercasing in saveLanguage, and
        // applyIfChanged's comparison.
        Locale.setDefault(locale);

        // Copies the current configuration so that only the locale changes and every other setting
        // carries over.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);

        Context localizedContext = context.createConfigurationContext(config);
        Intrinsics.checkNotNullExpressionValue(localizedContext, "context.createConfigurationContext(config)");
        return localizedContext;
    }

    private final void saveLanguage(Context context, String langTag) {
        // Mode 0 is MODE_PRIVATE. Lowercasing uses the current default locale, so "zh-TW" is
        // stored as "zh-tw". forLanguageTag still parses this, since language tags are
        // case-insensitive.
        context.getSharedPreferences("lang", 0)
            .edit()
            .putString("lang", langTag.toLowerCase(Locale.getDefault()))
            .apply();
    }

    /**
     * Default-argument bridge: bit 2 of mask means the caller omitted the locale, so the current
     * JVM default is used. The last parameter is ignored.
     */
    public static Context setLocaleWithDefault(LocaleManager localeManager, Context context, Locale locale, int mask, Object unused) {
        if ((mask & 2) != 0) {
            locale = localeManager.getDefaultLocale();
        }
        return localeManager.setLocale(context, locale);
    }

    public final String getDefaultLanguage() {
        String language = getDefaultLocale().getLanguage();
        Intrinsics.checkNotNullExpressionValue(language, "getDefaultLocale().language");
        return language;
    }

    public final Locale getDefaultLocale() {
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
        return locale;
    }

    public final boolean applyIfChanged(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Configuration.locale is the primary locale of this context's resources.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        Locale defaultLocale = Locale.getDefault();

        // Any mismatch, such as a context in "en" while the default is "de", reapplies the saved
        // language. The context refreshLanguage returns is discarded here, so only the default
        // locale and the stored value change.
        if (!Intrinsics.areEqual(currentLocale, defaultLocale)) {
            refreshLanguage(context);
            return true;
        }
        return false;
    }

    public final Locale getSavedLocale(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Locale locale = Locale.forLanguageTag(getSavedLanguage(context));
        Intrinsics.checkNotNullExpressionValue(locale, "forLanguageTag(getSavedLanguage(context))");
        return locale;
    }

    private final String getSavedLanguage(Context context) {
        // English, whose tag is "en", is the fallback when nothing has been saved.
        String defaultLang = Locale.ENGLISH.toLanguageTag();
        String savedLang = context.getSharedPreferences("lang", 0)
            .getString("lang", defaultLang);

        // Guards against a null return so the result is never null.
        if (savedLang == null) {
            savedLang = defaultLang;
        }
        Intrinsics.checkNotNullExpressionValue(savedLang, "context.getSharedPrefere\u2026, enLangTag) ?: enLangTag");

        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
        // Lowercases with the same rule as saveLanguage, so read and written values compare alike.
        String result = savedLang.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(result, "this as java.lang.String).toLowerCase(locale)");
        return result;
    }

    public final Context refreshLanguage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Writes back the value it just read, which normalizes its case, then builds a context for
        // it.
        String langTag = getSavedLanguage(context);
        saveLanguage(context, langTag);
        return applyLocale(context, langTag);
    }

    public final Locale getLocaleSlovak() {
        return localeSlovak;
    }

    public final Locale getLocaleCzech() {
        return localeCzech;
    }

    public final Locale getLocaleHebrew() {
        return localeHebrew;
    }

    public final Locale getLocalePolish() {
        return localePolish;
    }

    public final Locale getLocaleHungarian() {
        return localeHungarian;
    }

    public final Locale getLocaleUkrainian() {
        return localeUkrainian;
    }

    public final void initDefaultLocale(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("lang", 0);

        // The flag is written before any locale is set, so the system-language mapping runs at
        // most once for these preferences. After that, only explicit setLocale calls change the
        // language.
        if (!prefs.contains("system_lang_first_set")) {
            prefs.edit().putBoolean("system_lang_first_set", true).apply();

            // Matching uses only the language part, so a system locale such as "es-MX" selects
            // plain Spanish; only Chinese also looks at the country, where Taiwan's selects
            // Traditional Chinese. Unlisted languages get English.
            String systemLanguage = getDefaultLocale().getLanguage();
            Locale selectedLocale = Locale.ENGLISH;

            if (Intrinsics.areEqual(systemLanguage, localeGreek.getLanguage())) {
                selectedLocale = localeGreek;
            } else if (Intrinsics.areEqual(systemLanguage, localeHebrew.getLanguage())) {
                selectedLocale = localeHebrew;
            } else if (Intrinsics.areEqual(systemLanguage, localePolish.getLanguage())) {
                selectedLocale = localePolish;
            } else if (Intrinsics.areEqual(systemLanguage, localePortuguese.getLanguage())) {
                selectedLocale = localePortuguese;
            } else if (Intrinsics.areEqual(systemLanguage, localeSpanish.getLanguage())) {
                selectedLocale = localeSpanish;
            } else if (Intrinsics.areEqual(systemLanguage, localeHungarian.getLanguage())) {
                selectedLocale = localeHungarian;
            } else if (Intrinsics.areEqual(systemLanguage, localeCzech.getLanguage())) {
                selectedLocale = localeCzech;
            } else if (Intrinsics.areEqual(systemLanguage, localeSlovak.getLanguage())) {
                selectedLocale = localeSlovak;
            } else if (Intrinsics.areEqual(systemLanguage, localeUkrainian.getLanguage())) {
                selectedLocale = localeUkrainian;
            } else if (Intrinsics.areEqual(systemLanguage, Locale.GERMAN.getLanguage())) {
                selectedLocale = Locale.GERMAN;
            } else if (Intrinsics.areEqual(systemLanguage, Locale.ITALIAN.getLanguage())) {
                selectedLocale = Locale.ITALIAN;
            } else if (Intrinsics.areEqual(systemLanguage, Locale.FRENCH.getLanguage())) {
                selectedLocale = Locale.FRENCH;
            } else if (Intrinsics.areEqual(systemLanguage, Locale.SIMPLIFIED_CHINESE.getLanguage()) && !Intrinsics.areEqual(getDefaultLocale().getCountry(), Locale.TRADITIONAL_CHINESE.getCountry())) {
                selectedLocale = Locale.SIMPLIFIED_CHINESE;
            } else if (Intrinsics.areEqual(systemLanguage, Locale.TRADITIONAL_CHINESE.getLanguage())) {
                selectedLocale = Locale.TRADITIONAL_CHINESE;
            }

            Intrinsics.checkNotNullExpressionValue(selectedLocale, "locale");
            // Persists and applies the choice, but the returned context is dropped; a context
            // created afterwards is needed to show the new language.
            setLocale(context, selectedLocale);
        }
    }

    public final Context setLocale(Context context, Locale locale) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(locale, "locale");
        // toLanguageTag gives forms such as "pt" or "zh-CN"; Locale.TRADITIONAL_CHINESE becomes
        // "zh-TW".
        String langTag = locale.toLanguageTag();
        Intrinsics.checkNotNullExpressionValue(langTag, "languageTag");
        saveLanguage(context, langTag);
        return applyLocale(context, langTag);
    }
}
