/*
 * Shows one row per language, with its name and a check icon visible only on the selected entry.
 * Tapping a row first rebuilds the held list so that only the tapped language is flagged, then
 * redraws every row. After that it passes the tapped language to the callback given at
 * construction. Each tap points the field at a new list, while the caller's reference still points
 * at the list it passed in.
 */
package app.settings;

import app.language.Language;

import com.ralsalix.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class LanguageAdapter extends RecyclerView.Adapter {
    /**
     * Replaced wholesale by updateSelection; bound rows read from it by position.
     */
    private List languages;
    /**
     * Receives the tapped Language; whatever it returns is ignored.
     */
    private final Function1 onItemClicked;

    public LanguageAdapter(List languageList, Function1 onItemClicked) {
        super();
        Intrinsics.checkNotNullParameter(languageList, "languageList");
        Intrinsics.checkNotNullParameter(onItemClicked, "onItemClicked");
        this.languages = languageList;
        this.onItemClicked = onItemClicked;
    }

    /**
     * Runs on a row tap with the Language captured when that row was bound. The selection is
     * updated before the callback runs, so the callback already sees the new flags in this
     * adapter.
     */
    private static final void handleItemClick(LanguageAdapter adapter, Language language, View view) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(language, "$item");
        adapter.updateSelection(language);
        adapter.onItemClicked.invoke(language);
    }

    // Marks only the language with the same locale as the selected one.
    private final void updateSelection(Language selected) {
        Iterable iterable = (Iterable) this.languages;
        // Presized to the current list's size, since exactly one copy is added per entry.
        Collection dest = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            Language current = (Language) item;

            // Example: with en flagged and de tapped, en is copied with false and de with true.
            // Codes are compared with equals, so two entries sharing a code would both end up
            // flagged.
            Language language = current.copy(
                    current.getCode(),
                    current.getName(),
                    Intrinsics.areEqual(current.getCode(), selected.getCode())
            );
            dest.add(language);
        }
        this.languages = (List) dest;
        // Every row rebinds, which also gives each row a fresh click listener that holds the new
        // copy.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.languages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LanguageViewHolder) holder, position);
    }

    public void bindItem(final LanguageViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        final Language language = (Language) this.languages.get(position);
        viewHolder.getLanguageName().setText(language.getName());
        // GONE takes the icon out of the layout, so unselected rows reserve no space for it.
        viewHolder.getSelectedIcon().setVisibility(language.isSelected() ? View.VISIBLE : View.GONE);
        final LanguageAdapter adapter = this;
        // Set on every bind, replacing the listener of a recycled view, so a tap reports the
        // language now shown in that row.
        viewHolder.itemView.setOnClickListener(view -> handleItemClick(adapter, language, view));
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the item view itself; parent is still
        // passed so the item root's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new LanguageViewHolder(view);
    }

    public static final class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final TextView languageName;
        private final ImageView selectedIcon;

        public LanguageViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            // Both lookups run once per holder; the not-null check throws if item_language lacks
            // either id.
            View languageNameView = view.findViewById(R.id.languageName);
            Intrinsics.checkNotNullExpressionValue(languageNameView, "view.findViewById(R.id.languageName)");
            this.languageName = (TextView) languageNameView;
            View selectedIconView = view.findViewById(R.id.selectedIcon);
            Intrinsics.checkNotNullExpressionValue(selectedIconView, "view.findViewById(R.id.selectedIcon)");
            this.selectedIcon = (ImageView) selectedIconView;
        }

        public final TextView getLanguageName() {
            return this.languageName;
        }

        public final ImageView getSelectedIcon() {
            return this.selectedIcon;
        }
    }
}
