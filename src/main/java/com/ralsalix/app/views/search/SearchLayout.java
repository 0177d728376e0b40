/*
 * Layout that inflates search_layout, sets up a vertical RecyclerView with a SearchAdapter and a
 * divider, and lets callers set results, a listener, hint rows and texts. After each change to the
 * results, it switches between showing the list with its label and showing the empty-list text.
 * initViews, called from the constructor, assigns every view field, so it must finish before any
 * public method runs.
 */
package com.ralsalix.app.views.search;

import search.SearchListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsalix.app.R;

import com.ralsalix.app.settings.SettingsActivity;

import java.util.List;

public class SearchLayout extends ConstraintLayout {

    public SearchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void updateEmptyState() {
        RecyclerView.Adapter currentAdapter = resultsList.getAdapter();
        // INVISIBLE rather than GONE keeps each view's space, so toggling does not move the rest
        // of the layout; an empty adapter shows only the empty-list text.
        if (currentAdapter instanceof SearchAdapter && ((SearchAdapter) currentAdapter).hasNoItems()) {
            resultsList.setVisibility(INVISIBLE);
            resultsLabel.setVisibility(INVISIBLE);
            emptyListText.setVisibility(VISIBLE);
        } else {
            resultsList.setVisibility(VISIBLE);
            resultsLabel.setVisibility(VISIBLE);
            emptyListText.setVisibility(INVISIBLE);
        }
    }

    private void initViews() {
        // Must run before the lookups below, which find views inside the inflated layout.
        View.inflate(getContext(), R.layout.search_layout, this);

        resultsList = findViewById(R.id.resultsList);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The inset comes from the dividerInset dimension converted to whole pixels and applies to
        // both sides of each divider.
        resultsList.addItemDecoration(new DividerDecoration(getContext(), R.drawable.divider,
                getResources().getDimensionPixelOffset(R.dimen.dividerInset)));
        // This is the only adapter ever set, and resultsList is private, so the instanceof checks
        // in the methods below always pass within this class.
        resultsList.setAdapter(new SearchAdapter());

        findViewById(R.id.settingsButton).setOnClickListener(view -> openSettings(view));
        emptyListText = findViewById(R.id.emptyListText);
        resultsLabel = findViewById(R.id.resultsLabel);
        textBelowLogo = findViewById(R.id.textBelowLogo);
        firstHint = findViewById(R.id.firstHint);
        secondHint = findViewById(R.id.secondHint);
    }

    private static void openSettings(View view) {
        SettingsActivity.start(view.getContext());
    }

    /**
     * setItems sorts and refreshes the rows first, so updateEmptyState sees the new count; an
     * empty list shows the empty-list text.
     */
    public void setResults(List results) {
        if (resultsList.getAdapter() instanceof SearchAdapter) {
            ((SearchAdapter)resultsList.getAdapter()).setItems(results);
            updateEmptyState();
        }
    }

    public void setListener(SearchListener listener) {
        RecyclerView.Adapter currentAdapter = resultsList.getAdapter();
        if (currentAdapter instanceof SearchAdapter) {
            ((SearchAdapter) currentAdapter).setListener(listener);
        }
    }

    public void clearResults() {
        RecyclerView.Adapter currentAdapter = resultsList.getAdapter();
        if (currentAdapter instanceof SearchAdapter) {
            ((SearchAdapter) currentAdapter).clearItems();
            updateEmptyState();
        }
    }

    /**
     * icon is a drawable resource id passed on to HintView.setIcon.
     */
    public void setFirstHint(String text, int icon) {
        firstHint.setIcon(icon);
        firstHint.setText(text);
    }

    public void setSecondHint(String text, int icon) {
        secondHint.setIcon(icon);
        secondHint.setText(text);
    }

    public SearchLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        initViews();
    }

    private TextView emptyListText;
    private RecyclerView resultsList;
    private TextView resultsLabel;
    private TextView textBelowLogo;
    private HintView firstHint;
    private HintView secondHint;

    public void setEmptyListText(String text) {
        emptyListText.setText(text);
    }

    public void setTextBelowLogo(String text) {
        textBelowLogo.setText(text);
    }
}
