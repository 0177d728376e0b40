/*
 * Lists the available languages with the saved one marked, and applies a language as soon as a row
 * is tapped. onViewCreated builds the list from the language catalogue and the locale saved by the
 * locale manager, then wires the adapter. It also sets the back button to pop the parent's back
 * stack. A tap goes through the adapter callback to selectLocale, which has the locale manager
 * switch the activity's locale. The header and back button are then relabelled from the context
 * that call returns. The view fields are filled in onViewCreated and must not be read before it.
 */
package app.settings;

import app.language.Language;
import app.language.Languages;

import app.device.LocaleManager;

import com.ralsalix.app.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import com.ralsalix.app.views.StylizedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.content.res.Resources;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class LanguageFragment extends Fragment {
    /**
     * Like the other view fields, null until onViewCreated; the guarded reads throw
     * UninitializedPropertyAccessException if reached earlier.
     */
    private TextView textHeader;
    private StylizedTextView tapToBackButton;
    private RecyclerView languageRecyclerView;
    private LanguageAdapter languagesAdapter;

    /**
     * Entry point used by the adapter callback; it only forwards to applyLocale.
     */
    public static final void selectLocale(LanguageFragment fragment, Locale locale) {
        fragment.applyLocale(locale);
    }

    private final void applyLocale(Locale locale) {
        LocaleManager manager = LocaleManager.instance;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        // setLocale receives the activity and returns a context; the texts are read from that
        // returned context, not from this fragment's own resources.
        Context localizedContext = manager.setLocale(activity, locale);
        this.updateTexts(localizedContext);
    }

    /**
     * Builds the rows as copies of each catalogue entry, each flagged only when its code equals
     * the saved locale.
     */
    private final List buildLanguageList() {
        LocaleManager manager = LocaleManager.instance;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        Locale selected = manager.getSavedLocale(activity);
        Iterable iterable = Languages.getAll();
        Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Language language = (Language) it.next();
            // Locale.equals compares country and variant as well as language, so a saved de_DE
            // would not flag an entry whose code is plain de.
            collection.add(language.copy(language.getCode(), language.getName(), Intrinsics.areEqual(language.getCode(), selected)));
        }
        return (List) collection;
    }

    /**
     * Pads the root view by the system bar insets so content sits clear of the status and
     * navigation bars. Returning CONSUMED stops the same insets from being passed on to child
     * views.
     */
    private static final WindowInsetsCompat applySystemBarInsets(View v, WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "windowInsets");
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(insets, "windowInsets.getInsets(W…Compat.Type.systemBars())");
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private static final void onBackClick(LanguageFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // popBackStack is asynchronous: the pop is queued and runs on the main thread after this
        // handler returns.
        fragment.getParentFragmentManager().popBackStack();
    }

    /**
     * Called only from applyLocale, so on first display both views keep the text from the layout
     * until a language is picked.
     */
    private final void updateTexts(Context context) {
        Resources resources = context.getResources();
        TextView textView = this.tapToBackButton;
        if (textView == null) {
            // This call throws, so the assignment after it never runs.
            Intrinsics.throwUninitializedPropertyAccessException("tapToBackButton");
            textView = null;
        }
        textView.setText(resources.getString(R.string.tapToBack));
        TextView textHeaderView = this.textHeader;
        if (textHeaderView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textHeader");
            textHeaderView = null;
        }
        textHeaderView.setText(resources.getString(R.string.selectLanguage));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // setPadding replaces any padding from the layout on each insets pass.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> applySystemBarInsets(v, windowInsets));
        super.onViewCreated(view, bundle);
        // Built before the views are looked up; it needs only the activity, not the inflated
        // views.
        List languageList = this.buildLanguageList();
        View textHeaderView = view.findViewById(R.id.textHeader);
        Intrinsics.checkNotNullExpressionValue(textHeaderView, "view.findViewById(R.id.textHeader)");
        this.textHeader = (TextView) textHeaderView;
        View stylizedTextView = view.findViewById(R.id.tapToBackButton);
        Intrinsics.checkNotNullExpressionValue(stylizedTextView, "view.findViewById(R.id.tapToBackButton)");
        this.tapToBackButton = (StylizedTextView) stylizedTextView;
        View languageRecyclerViewV = view.findViewById(R.id.languageList);
        Intrinsics.checkNotNullExpressionValue(languageRecyclerViewV, "view.findViewById(R.id.languageList)");
        this.languageRecyclerView = (RecyclerView) languageRecyclerViewV;
        RecyclerView recyclerView = this.languageRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("languageRecyclerView");
            recyclerView = null;
        }
        // Vertical and not reversed, so rows appear in the catalogue's order.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));
        this.languagesAdapter = new LanguageAdapter(languageList, new Function1() {
            public void onItemClick(Language item) {
                Intrinsics.checkNotNullParameter(item, "item");
                // getCode holds a Locale, which goes straight to selectLocale.
                LanguageFragment.selectLocale(LanguageFragment.this, item.getCode());
            }

            @Override
            public Object invoke(Object o) {
                onItemClick((Language) o);
                // A Kotlin function type must return a value; Unit.INSTANCE stands for no result.
                return Unit.INSTANCE;
            }
        });
        RecyclerView recyclerView2 = this.languageRecyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("languageRecyclerView");
            recyclerView2 = null;
        }
        LanguageAdapter languageAdapter = this.languagesAdapter;
        if (languageAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("languagesAdapter");
            languageAdapter = null;
        }
        recyclerView2.setAdapter(languageAdapter);
        TextView textView = this.tapToBackButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tapToBackButton");
            textView = null;
        }
        final LanguageFragment fragment = this;
        textView.setOnClickListener(v -> onBackClick(fragment, v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_language, group, false);
        return view;
    }
}
