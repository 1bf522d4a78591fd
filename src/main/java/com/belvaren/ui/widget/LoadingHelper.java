/*
 * Switches a screen between empty, loading and content states. It toggles the visibility of
 * optional content and loading views, changes the root view's opacity, drives an optional
 * ProgressLineView and fills an optional message TextView. Builder finds each view by id under a
 * root view. A new instance starts dimmed with content and loading hidden. showLoading and
 * showContent notify an optional StateListener, and isLoading reports whether showLoading was the
 * last of the three show calls.
 */
package com.belvaren.ui.widget;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Loading View 包装类.
 * <p> 可实现 展示内容视图, 展示空视图, 展示Loading视图.
 *
 */

public class LoadingHelper {
    private View rootView; // 总视图
    private ProgressLineView progressLine;
    private View contentView; // 内容视图
    private View loadingView; // 加载视图

    private TextView messageView;



    private StateListener listener;

    private boolean loading;
    private String message;

    /**
     * Delegates to the main constructor with the views and listener gathered by the builder.
     */
    public LoadingHelper(LoadingHelper.Builder builder) {
        this(builder.contentView, builder.progressLine, builder.loadingView, builder.emptyStateView, builder.messageView, builder.listener);
    }

    public LoadingHelper(@NonNull View rootView, @Nullable ProgressLineView progressLine, @Nullable View contentView, @Nullable View loadingView, View emptyView, StateListener listener) {
        this.rootView = rootView;
        this.progressLine = progressLine;
        this.contentView = contentView;
        this.loadingView = loadingView;
        // The view passed as emptyView is cast to TextView, so it must be a TextView or null,
        // otherwise construction throws ClassCastException.
        this.messageView = (TextView)emptyView;
        this.listener = listener;
        // Applies the dimmed state at once, so a fresh helper shows neither content nor loading
        // view until a show call.
        dimViews();
    }

    private void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the root to 40% opacity and hides content and loading views; rootView must be non-null
     * here, as also in showContent and showLoading.
     */
    private void dimViews() {
        rootView.setAlpha(0.4f);
        hideView(contentView);
        hideView(loadingView);
    }

    /**
     * Clears the loading flag and the message text, dims the views and returns the progress line
     * to zero; no listener callback is made.
     */
    public void showEmpty() {
        loading = false;
        setMessage("");
        dimViews();
        if (progressLine != null) {
            progressLine.reset();
        }
    }

    /**
     * Restores full opacity, shows content, hides loading and clears the flag before notifying, so
     * a listener calling isLoading sees false.
     */
    public void showContent() {
        rootView.setAlpha(1f);
        showView(contentView);
        hideView(loadingView);
        loading = false;
        if (listener != null) {
            listener.onContentShown(this);
        }
    }

    /**
     * Hides content and starts the progress line animation before revealing the loading view; the
     * flag is set before the callback so a listener calling isLoading sees true.
     */
    public void showLoading() {
        hideView(contentView);
        if (progressLine != null) {
            progressLine.animateProgress();
        }
        rootView.setAlpha(1f);
        showView(loadingView);
        loading = true;
        if (listener != null) {
            listener.onLoadingShown(this);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The string is stored even when there is no message view.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * Only the view text changes; the stored message field keeps its previous value.
     */
    public void setMessageResource(@StringRes int res) {
        if (messageView != null) {
            messageView.setText(res);
        }
    }

    public interface StateListener {

        void onContentShown(LoadingHelper helper);

        void onLoadingShown(LoadingHelper helper);
    }

    /**
     * Each with* method looks its view up by id inside the root given to the constructor. An id
     * not found there leaves the field null, and showView and hideView skip null views.
     */
    public static class Builder {
        private View rootView; // 总视图
        private ProgressLineView progressLine;
        private View contentView; // 内容视图
        private View loadingView; // 加载视图
        private View emptyStateView; // 空视图

        private TextView messageView; // 提示视图

        private StateListener listener;

        public Builder(@NonNull View view) {
            rootView = view;
        }

        public Builder withEmptyView(@IdRes int id) {
            emptyStateView = rootView.findViewById(id);
            return this;
        }

        public Builder withMessageView(@IdRes int id) {
            messageView = rootView.findViewById(id);
            return this;
        }

        public Builder withProgressLine(@IdRes int id) {
            progressLine = rootView.findViewById(id);
            return this;
        }

        public Builder withLoadingView(@IdRes int id) {
            loadingView = rootView.findViewById(id);
            return this;
        }

        public Builder withContentView(@IdRes int id) {
            contentView = rootView.findViewById(id);
            return this;
        }

        public Builder withListener(@Nullable StateListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadingHelper build() {
            return new LoadingHelper(this);
        }
    }


}
