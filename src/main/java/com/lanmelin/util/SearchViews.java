/*
 * Searches the view tree under an activity's content view for views that match a criteria
 * callback, returning either one match or all matches. The public methods start from
 * android.R.id.content and delegate to recursive static walkers, which stop descending at any view
 * that matches.
 */
package com.lanmelin.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchViews {

    private final Activity activity;

    /**
     * The field is assigned before the null check, but a null activity still throws, so
     * construction never completes with a null activity.
     */
    public SearchViews(Activity activity) throws IllegalArgumentException {

        this.activity = activity;

        if (activity == null)
            throw new IllegalArgumentException("activity cannot be null");
    }

    @Nullable
    public <T extends View> T findView(@NotNull final Class<T> viewType) {

        //noinspection unchecked
        return (T) findView(new ViewFindCriteria() {

            @Override
            public boolean isViewValid(View view) {
                return viewType.isInstance(view);
            }
        });
    }

    @Nullable
    public View findView(@Nullable ViewFindCriteria criteria) {
        return findView(getContentView(), criteria);
    }

    public View getContentView() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * A null view yields null, and a null criteria returns the starting view itself. Children are
     * tried last to first, so when two siblings both match, the later one is returned. A matching
     * group is returned without looking inside it.
     */
    @Nullable
    private static View findView(@Nullable View view, @Nullable ViewFindCriteria criteria) {

        View  result = null;

        if (view == null || criteria == null || criteria.isViewValid(view))
            result = view;
        else if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;

            for (int n = viewGroup.getChildCount() - 1; n >= 0; --n)
                if ((result = findView(viewGroup.getChildAt(n), criteria)) != null)
                    break;
        }

        return result;
    }

    @NotNull
    public List<View> getAll(@Nullable ViewFindCriteria criteria) {
        return getAll(getContentView(), criteria);
    }

    @NotNull
    public static List<View> getAll(@Nullable View view, @Nullable ViewFindCriteria criteria) {
        return get(new ArrayList<View>(), view, criteria);
    }

    /**
     * Fills the caller's list in pre-order, first child first. For example, a matching layout is
     * added alone and its matching children are skipped, and a null criteria adds only the root.
     */
    @NotNull
    private static List<View> get(@NotNull List<View> result, @Nullable View view, @Nullable ViewFindCriteria criteria) {

        if (view != null) {

            if (criteria == null || criteria.isViewValid(view))
                result.add(view);
            else if (view instanceof ViewGroup) {

                ViewGroup viewGroup = (ViewGroup) view;

                for (int n = 0, count = viewGroup.getChildCount(); n < count; ++n)
                    get(result, viewGroup.getChildAt(n), criteria);
            }
        }

        return result;
    }

    public static interface ViewFindCriteria {

        boolean isViewValid(View view);

    }
}
