/*
 * Runs the settings screen: a language entry, two temperature unit buttons, two time format
 * buttons, links to legal and help pages, and a back button. onViewCreated binds every view and
 * shows the saved language name. It then attaches the click handlers and dims the options not
 * chosen in the stored preferences. Last, it relabels all texts from a context localized to the
 * saved locale. The unit and format handlers store the choice in their preference holder before
 * updating button opacity. The language entry asks the hosting SettingsActivity to show the
 * language list, and link taps open a view intent.
 */
package app.settings;

import app.language.Language;
import app.language.Languages;

import app.device.LocaleManager;
import app.device.TemperaturePrefs;
import app.device.TimeFormatPrefs;

import com.ralsalix.app.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Locale;

import com.ralsalix.app.settings.SettingsActivity;
import com.ralsalix.app.views.StylizedTextView;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class SettingsFragment extends Fragment {
    /**
     * Null until onViewCreated assigns it, as are all view fields below; the guarded reads throw
     * UninitializedPropertyAccessException instead of a NullPointerException when reached earlier.
     */
    private StylizedTextView selectLanguageTextView;
    private StylizedTextView selectTimeFormatTextView;
    private StylizedTextView tapToBackButton;
    /**
     * The temperature buttons are typed as plain Views because only their opacity and clicks are
     * used.
     */
    private View buttonFahrenheit;
    private View buttonCelsius;
    private StylizedTextView buttonLanguage;
    private StylizedTextView buttonUSTime;
    private StylizedTextView buttonStandardTime;
    private TextView buttonTermOfUse;
    private TextView buttonPolicy;
    private TextView buttonImpressum;
    private TextView buttonUserManual;
    private TextView buttonHelpCenter;
    private TextView settingsTitle;

    /**
     * Holds no members; it is built through the marker constructor with null.
     */
    public static final SettingsFragment.Companion Companion = new SettingsFragment.Companion(null);
    /**
     * Animation resource ids passed to showFragment when the language list opens.
     */
    private static final int languageEnterAnim = R.anim.fragment_enter;
    private static final int languageExitAnim = R.anim.fragment_exit;

    /**
     * Shows the display name of the catalogue entry whose code equals the saved locale, found by a
     * linear scan that stops at the first match.
     */
    private final void updateLanguageButton() {
        LocaleManager manager = app.device.LocaleManager.instance;
        FragmentActivity activity = this.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        Locale locale = manager.getSavedLocale(activity);
        TextView textView = this.buttonLanguage;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonLanguage");
            textView = null;
        }

        String languageName = null;
        Iterator all = ((Iterable) Languages.getAll()).iterator();
        Object found;
        // Example: with entries en, de and a saved de locale, the first pass takes en and
        // continues, and the second takes de and stops. If no code matches, the iterator runs out
        // and found becomes null.
        do {
            if (!all.hasNext()) {
                found = null;
                break;
            }
            found = all.next();
        } while (!Intrinsics.areEqual(((Language) found).getCode(), locale));

        Language language = (Language) found;
        if (language != null) {
            languageName = language.getName();
        }

        // With no match the name stays null, and setText(null) leaves the button empty.
        textView.setText(languageName);
    }

    /**
     * Pads the root by the system bar insets; returning CONSUMED keeps child views from applying
     * them again.
     */
    private static final WindowInsetsCompat applySystemBarInsets(View v, WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "windowInsets");
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(insets, "windowInsets.getInsets(W…Compat.Type.systemBars())");
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private static final void onTapToBackClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // getActivity returns null once the fragment is detached, in which case the tap does
        // nothing.
        FragmentActivity fragmentActivity = fragment.getActivity();
        if (fragmentActivity != null) {
            // Finishing the host activity closes the whole settings screen, including any fragment
            // shown on top of this one.
            fragmentActivity.finish();
        }
    }

    private static final void onUserManualClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // The path is joined to the base address in openWebPage, after the language prefix.
        fragment.openWebPage("pages/user-manuals");
    }

    private static final void onHelpCenterClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.openWebPage("pages/help-center");
    }

    private static final void onLanguageClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // A new list fragment is created on every tap.
        LanguageFragment languageFragment = new LanguageFragment();
        FragmentActivity fragmentActivity = fragment.getActivity();
        // Only a SettingsActivity host can show the list; with any other host, or none, the tap
        // has no effect.
        SettingsActivity settingsActivity = fragmentActivity instanceof SettingsActivity ? (SettingsActivity)fragmentActivity : null;

        if (settingsActivity != null) {
            settingsActivity.showFragment(languageFragment, languageEnterAnim, languageExitAnim);
        }
    }

    private static final void onFahrenheitClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Each unit and format handler passes a fixed flag, so tapping the already chosen button
        // stores the same value again.
        fragment.setFahrenheitUnit(true);
    }

    private static final void onCelsiusClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.setFahrenheitUnit(false);
    }

    private static final void onUsTimeClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.setUsTimeFormat(true);
    }

    private static final void onStandardTimeClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.setUsTimeFormat(false);
    }

    private static final void onTermsClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.openWebPage("pages/terms-of-service-page");
    }

    private static final void onPolicyClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.openWebPage("pages/privacy-policy-page");
    }

    private static final void onImpressumClick(SettingsFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.openWebPage("pages/impressum-page");
    }

    // German pages live under the "de/" path of the site.
    private final void openWebPage(String url) {
        // ACTION_VIEW with an http address lets the system choose an app that handles the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The prefix follows getDefaultLocale(), not the saved locale used elsewhere in this
        // class. Only the language is compared, so a locale that carries a country, such as
        // de_DE, gets the prefix too.
        String languagePrefix = Intrinsics.areEqual(app.device.LocaleManager.instance.getDefaultLocale().getLanguage(), Locale.GERMAN.getLanguage()) ? "de/" : "";
        String baseUrl = "http://vendor.example/";
        // Example: for pages/help-center with a German default locale, the address is the base
        // followed by de/pages/help-center. Otherwise the prefix is empty and the path follows the
        // base directly.
        Uri uri = Uri.parse(baseUrl + languagePrefix + url);
        intent.setData(uri);
        // startActivity throws ActivityNotFoundException when no installed app handles the intent,
        // and Fragment.startActivity needs the fragment to be attached to a host.
        startActivity(intent);
    }

    /**
     * Reapplies the saved locale and reads every label from the resources of the returned context,
     * so the labels follow the saved choice rather than the activity's current resources. It also
     * sets the root's layout direction.
     */
    private final void updateTexts() {
        LocaleManager manager = LocaleManager.instance;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        Locale selected = manager.getSavedLocale(activity);
        FragmentActivity activity2 = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity2, "requireActivity()");
        // setLocale is handed the saved value again; only its returned context is used here.
        Context localizedContext = manager.setLocale(activity2, selected);
        Resources resources = localizedContext.getResources();

        // On versions below O the layout direction is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Configuration configuration = resources.getConfiguration();
            // The root takes the configuration's direction, right to left (1) or left to right
            // (0), so leaving a right-to-left language mirrors the screen back.
            View rootView = this.getView();

            // getView is null before onCreateView returns or after the view is destroyed; in that
            // case the direction step is skipped.
            if (rootView != null) {
                rootView.setLayoutDirection(configuration.getLayoutDirection());
            }
        }

        // The selectLanguage string also labels the header of the language list screen.
        StylizedTextView textView = this.selectLanguageTextView;
        TextView textView2;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("selectLanguageTextView");
            textView2 = null;
        } else {
            textView2 = textView;
        }

        textView2.setText(resources.getString(R.string.selectLanguage));
        textView2 = this.tapToBackButton;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tapToBackButton");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.tapToBack));
        textView2 = this.buttonTermOfUse;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonTermOfUse");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.termsOfUse));
        textView2 = this.buttonPolicy;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonPolicy");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.privacyPolicy));
        textView2 = this.buttonImpressum;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonImpressum");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.impressum));
        textView2 = this.buttonUserManual;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonUserManual");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.userManual));
        textView2 = this.settingsTitle;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("settingsTitle");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.settings));
        textView = this.selectTimeFormatTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("selectTimeFormatTextView");
            textView2 = null;
        } else {
            textView2 = textView;
        }

        ((StylizedTextView) textView2).setText(resources.getString(R.string.selectTimeFormat));
        textView2 = this.buttonStandardTime;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonStandardTime");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.standardTime));
        textView2 = this.buttonUSTime;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonUSTime");
            textView2 = null;
        }

        textView2.setText(resources.getString(R.string.usTime));
        textView2 = this.buttonHelpCenter;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonHelpCenter");
            textView2 = null;
        }

        // buttonLanguage is not relabelled here: it shows the catalogue name set by
        // updateLanguageButton. The unit buttons receive no text from this method.
        textView2.setText(resources.getString(R.string.helpCenter));
    }

    /**
     * Stores the choice and then updates the buttons from the argument, not by reading the stored
     * value back.
     */
    private final void setUsTimeFormat(boolean isUsTime) {
        TimeFormatPrefs prefs = TimeFormatPrefs.instance;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        prefs.setUsTime(activity, isUsTime);
        this.updateTimeFormatButtons(isUsTime);
    }

    /**
     * The chosen button is drawn fully opaque and the other at half opacity; for example, true
     * gives US time 1.0 and standard 0.5.
     */
    private final void updateTimeFormatButtons(boolean isUsTime) {
        if (isUsTime) {
            View view = this.buttonUSTime;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonUSTime");
                view = null;
            }
            view.setAlpha(1.0F);
            view = this.buttonStandardTime;
            if (view == null) {
                // No assignment follows because this call throws and never returns.
                Intrinsics.throwUninitializedPropertyAccessException("buttonStandardTime");
            } else {
                view.setAlpha(0.5F);
            }
        } else {
            View view = this.buttonUSTime;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonUSTime");
                view = null;
            }

            view.setAlpha(0.5F);
            view = this.buttonStandardTime;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonStandardTime");
            } else {
                view.setAlpha(1.0F);
            }
        }
    }

    /**
     * Same scheme as the time format: the chosen unit is drawn at 1.0 and the other at 0.5.
     */
    private final void updateTemperatureButtons(boolean isFahrenheit) {
        if (isFahrenheit) {
            View view = this.buttonFahrenheit;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonFahrenheit");
                view = null;
            }
            view.setAlpha(1.0F);
            view = this.buttonCelsius;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonCelsius");
            } else {
                view.setAlpha(0.5F);
            }
        } else {
            View view = this.buttonFahrenheit;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonFahrenheit");
                view = null;
            }
            view.setAlpha(0.5F);
            view = this.buttonCelsius;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buttonCelsius");
            } else {
                view.setAlpha(1.0F);
            }
        }
    }

    /**
     * Stores the unit first, then sets opacity from the same flag.
     */
    private final void setFahrenheitUnit(boolean isFahrenheit) {
        TemperaturePrefs prefs = TemperaturePrefs.instance;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        prefs.setFahrenheit(activity, isFahrenheit);
        this.updateTemperatureButtons(isFahrenheit);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Registered before super.onViewCreated; setPadding replaces any layout padding on the
        // root on each insets pass.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> applySystemBarInsets(v, windowInsets));
        super.onViewCreated(view, bundle);
        // Every view must be looked up before updateLanguageButton and updateTexts below, because
        // both read these fields.
        View stylizedTextView = view.findViewById(R.id.selectLanguage);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.selectLanguage)");
        this.selectLanguageTextView = (StylizedTextView) stylizedTextView;
        stylizedTextView = view.findViewById(R.id.selectTimeFormat);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.selectTimeFormat)");
        this.selectTimeFormatTextView = (StylizedTextView) stylizedTextView;
        stylizedTextView = view.findViewById(R.id.tapToBackButton);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.tapToBackButton)");
        this.tapToBackButton = (StylizedTextView) stylizedTextView;
        // Each not-null check throws if fragment_settings has no view with that id, so a missing
        // id fails here rather than on first use.
        View buttonfahrenheit = view.findViewById(R.id.buttonFahrenheit);
        Intrinsics.checkNotNullExpressionValue(buttonfahrenheit, "view.findViewById(R.id.buttonFahrenheit)");
        this.buttonFahrenheit = buttonfahrenheit;
        View celsiusButton = view.findViewById(R.id.buttonCelsius);
        Intrinsics.checkNotNullExpressionValue(celsiusButton, "view.findViewById(R.id.buttonCelsius)");
        this.buttonCelsius = celsiusButton;
        stylizedTextView = view.findViewById(R.id.buttonLanguage);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.buttonLanguage)");
        this.buttonLanguage = (StylizedTextView) stylizedTextView;
        stylizedTextView = view.findViewById(R.id.buttonStandardTime);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.buttonStandardTime)");
        this.buttonStandardTime = (StylizedTextView) stylizedTextView;
        stylizedTextView = view.findViewById(R.id.buttonUSTime);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.buttonUSTime)");
        this.buttonUSTime = (StylizedTextView) stylizedTextView;
        View textTermsOfUse = view.findViewById(R.id.buttonTermOfUse);
        Intrinsics.checkNotNullExpressionValue(textTermsOfUse, "view.findViewById(R.id.buttonTermOfUse)");
        this.buttonTermOfUse = (TextView) textTermsOfUse;
        View textpolicy = view.findViewById(R.id.buttonPolicy);
        Intrinsics.checkNotNullExpressionValue(textpolicy, "view.findViewById(R.id.buttonPolicy)");
        this.buttonPolicy = (TextView) textpolicy;
        textpolicy = view.findViewById(R.id.buttonImpressum);
        Intrinsics.checkNotNullExpressionValue(textpolicy, "view.findViewById(R.id.buttonImpressum)");
        this.buttonImpressum = (TextView) textpolicy;
        View textUserManual = view.findViewById(R.id.buttonUserManual);
        Intrinsics.checkNotNullExpressionValue(textUserManual, "view.findViewById(R.id.buttonUserManual)");
        this.buttonUserManual = (TextView) textUserManual;
        View textHelpCenter = view.findViewById(R.id.buttonHelpCenter);
        Intrinsics.checkNotNullExpressionValue(textHelpCenter, "view.findViewById(R.id.buttonHelpCenter)");
        this.buttonHelpCenter = (TextView) textHelpCenter;
        View textSettingsTitle = view.findViewById(R.id.settingsTitle);
        Intrinsics.checkNotNullExpressionValue(textSettingsTitle, "view.findViewById(R.id.settingsTitle)");
        this.settingsTitle = (TextView) textSettingsTitle;
        // Needs buttonLanguage, which is bound just above.
        this.updateLanguageButton();
        TextView textView = this.tapToBackButton;

        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tapToBackButton");
            textView = null;
        }

        SettingsFragment fragment = this;
        // Each listener calls a static handler with this fragment, which in turn reaches the
        // private methods.
        textView.setOnClickListener(v -> onTapToBackClick(fragment, v));
        textView = this.buttonLanguage;

        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonLanguage");
            textView = null;
        }

        textView.setOnClickListener(v -> onLanguageClick(fragment, v));
        View viewButtonFahrenheit = this.buttonFahrenheit;

        if (viewButtonFahrenheit == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonFahrenheit");
            viewButtonFahrenheit = null;
        }

        viewButtonFahrenheit.setOnClickListener(v -> onFahrenheitClick(fragment, v));
        viewButtonFahrenheit = this.buttonCelsius;

        if (viewButtonFahrenheit == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonCelsius");
            viewButtonFahrenheit = null;
        }

        viewButtonFahrenheit.setOnClickListener(v -> onCelsiusClick(fragment, v));
        TextView textViewButtonUSTime = this.buttonUSTime;

        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonUSTime");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onUsTimeClick(fragment, v));
        textViewButtonUSTime = this.buttonStandardTime;

        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonStandardTime");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onStandardTimeClick(fragment, v));
        textViewButtonUSTime = this.buttonTermOfUse;

        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonTermOfUse");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onTermsClick(fragment, v));
        textViewButtonUSTime = this.buttonPolicy;
        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonPolicy");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onPolicyClick(fragment, v));
        textViewButtonUSTime = this.buttonImpressum;
        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonImpressum");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onImpressumClick(fragment, v));
        textViewButtonUSTime = this.buttonUserManual;
        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonUserManual");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onUserManualClick(fragment, v));
        textViewButtonUSTime = this.buttonHelpCenter;
        if (textViewButtonUSTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonHelpCenter");
            textViewButtonUSTime = null;
        }

        textViewButtonUSTime.setOnClickListener(v -> onHelpCenterClick(fragment, v));
        // The initial opacity comes from the stored preferences, read through the activity.
        TemperaturePrefs temperaturePrefs = TemperaturePrefs.instance;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        this.updateTemperatureButtons(temperaturePrefs.isFahrenheit(activity));
        // requireActivity throws IllegalStateException rather than returning null when the
        // fragment is not attached.
        this.updateTimeFormatButtons(TimeFormatPrefs.instance.isUsTime(requireActivity()));
        // Runs last, after every field is bound, so the localized labels replace the layout text;
        // the saved locale is reapplied on each view creation.
        this.updateTexts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_settings, group, false);
        return view;
    }

    public static final class Companion {
        private Companion() { }

        /**
         * The marker carries no data; the single instance above passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
