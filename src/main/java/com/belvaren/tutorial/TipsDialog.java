/*
 * Runs a step-by-step tutorial as a full-screen dialog. It walks the tips from TipsDialogBuilder
 * in order, finds each tip's target view, and draws a TipsView overlay with a cut-out around that
 * view; the next button advances and the close button resets and dismisses. onCreateView takes the
 * first tip that has a view, then either draws at once or registers this as a global layout
 * listener, and onGlobalLayout draws once isTargetReady agrees. currentTip, currentView,
 * currentIndex, textScale, expanded, location and windowFrame are shared across these methods.
 * resetState must see the old tip before advanceToNextTip replaces it.
 */
package com.belvaren.tutorial;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belvaren.featureflags.FeatureFlag;
import com.belvaren.featureflags.FeatureFlags;
import com.belvaren.ui.fragment.FormsFragment;
import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;
import com.google.android.material.tabs.TabLayout;

import androidx.test.espresso.IdlingResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The application dialog tip.
 */
public class TipsDialog extends DialogFragment implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The constant TAG.
     */
    public static final String TAG = "TIPS_DIALOG_TAG";
    /**
     * Supplied by the builder, then replaced with getActivity() in each onCreateView.
     */
    private FragmentActivity activity;
    private View currentView;
    private Tip currentTip;
    /**
     * Two-element buffer for view coordinates, reused by setupIndicatorAndListener (screen
     * coordinates) and highlightView (window coordinates).
     */
    private int[] location;
    /**
     * The current tip's getMarginY value (15 unless setMarginY changed it). scaleForDensity reads
     * it as a percentage, and highlightView doubles it into corner radii.
     */
    private int textScale;
    /**
     * Visible display frame of the activity window; highlightView uses top as the status bar
     * height and left as the horizontal shift in ROTATION_270.
     */
    private Rect windowFrame;
    private TipsView tipsView;
    private List<Tip> tips;
    /**
     * Number of tips taken so far, so after an advance it is the 1-based position of currentTip; a
     * value equal to tips.size() means the last tip is showing.
     */
    private int currentIndex = 0;
    private FeatureFlag idlingResource;
    /**
     * True while findHighlightView has expanded a group, so highlightView extends the cut-out and
     * resetState collapses the group again.
     */
    private boolean expanded = false;
    /**
     * Set when the view is recreated from saved state; isTargetReady then waits for extra layout
     * passes.
     */
    private boolean restored = false;
    /**
     * Restored-state gate: the first layout pass after resolveTargetView only sets this, and
     * drawing waits for a later pass.
     */
    private boolean waitingForLayout = false;
    private FrameLayout tipsContainer;
    private Button nextButton;
    private TabLayout tabIndicator;

    /**
     * Undoes what the previous tip changed: collapses the group findHighlightView expanded,
     * moves the spinner back to position 0, and moves the next button back to the bottom.
     * It reads currentTip, so it must run before advanceToNextTip replaces it.
     */
    private void resetState() {
        if (expanded) {
            ExpandableListView list = getExpandableList();
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            if (adapter != null && adapter.getGroupCount() > currentTip.getMargin()) {
                list.collapseGroup(currentTip.getMargin());
            }
            expanded = false;
        }
        // isCentered is true when the builder's setCornerRadius was called, the same case in which
        // showViewById scrolled the spinner.
        if (currentTip.isCentered() && currentView != null) {
            scrollSpinnerTo(0);
        }
        if (currentTip.isRounded()) {
            alignNextButton(false);
        }
    }

    /**
     * Restored-state counterpart of advanceToNextTip: it keeps currentTip and currentIndex,
     * re-finds the view and reopens the layout gate. Dismissable tips (setSizes was called) listen
     * on the window's root view, and isTargetReady swaps in the real target later.
     */
    private void resolveTargetView() {
        waitingForLayout = false;
        if (currentTip.isDismissable()) {
            currentView = activity.getWindow().getDecorView().getRootView();
        } else {
            currentView = TutorialTargets.findTargetView(activity, currentTip);
        }
    }

    /**
     * An empty rect with radius 0 leaves no cut-out, so the overlay covers the whole screen.
     */
    private void showFullScreenTip() {
        createTipView(0, 0, 0, 0, 0);
    }

    /**
     * Shows the current tip
     */
    private void showCurrentTip() {
        // Clears the previous overlay and any inflated tip layout before the new ones are added.
        tipsContainer.removeAllViews();
        // request focus for the current view
        View hit = currentView;
        ViewParent parent = hit.getParent();
        parent.requestChildFocus(hit, hit);

        // isShowArrow stays true unless the builder called setOffsetX, setOffsetY or setSizes. The
        // branch order sets precedence, so a tip given both setOffsetX and setSizes goes to
        // showViewById.
        if (currentTip.isShowArrow()) {
            // Full screen tip without a highlighted spot
            showFullScreenTip();
        } else if (currentTip.isSkippable()) {
            // Highlight a toolbar item
            showViewById(currentTip.getOffsetX());
        } else if (currentTip.isDismissable()) {
            // Highlight a list item, expanding its group when needed
            View singleTarget = findHighlightView(currentView, currentTip.getMargin());
            // With no row or group at index getMargin(), the tip falls back to a full-screen
            // overlay.
            if (singleTarget != null) {
                highlightView(singleTarget);
            } else {
                showFullScreenTip();
            }
        } else {
            // resetState moves the button back to the bottom before the next tip.
            if (currentTip.isRounded()) {
                alignNextButton(true);
            }
            // Highlight a single view on screen
            highlightView(currentView);
        }

        // Label the button "got it" on the last tip
        if (currentIndex == tips.size()) {
            nextButton.setText(getString(R.string.tutorial_got_it));
        }

        // currentIndex is 1-based here, so tab 0 marks the first tip; with 3 tips and the second
        // showing, currentIndex 2 selects tab 1.
        int indicatorCurrentTabIndex = currentIndex - 1;
        tabIndicator.getTabAt(indicatorCurrentTabIndex).select();

        // Show the tip layout
        tipsContainer.addView(tipsView);
        // getTargetId is inflated as a layout resource and stacked above the overlay; NO_TARGET
        // (-1) skips this.
        if (currentTip.getTargetId() != Tip.NO_TARGET) {
            View target = getLayoutInflater().inflate(currentTip.getTargetId(), null);
            tipsContainer.addView(target);
        }

        // idlingResource is set only by getPresenter; otherwise this step is skipped.
        if (idlingResource != null) {
            idlingResource.setEnabled(true);
        }
    }

    /**
     * Only activity and tips come from the builder; the coordinate buffers are allocated here once
     * and reused by every draw.
     */
    private static TipsDialog createFromBuilder(TipsDialogBuilder builder) {
        TipsDialog dialog = new TipsDialog();
        dialog.activity = builder.activity;
        dialog.tips = builder.tips;
        dialog.location = new int[2];
        dialog.windowFrame = new Rect();
        return dialog;
    }

    /**
     * Switches between the two parent-alignment rules; a subject of 0 turns the opposite rule off,
     * so the two are not set together.
     */
    private void alignNextButton(boolean alignToTop) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        if (alignToTop) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        nextButton.setLayoutParams(params);
    }

    /**
     * Turns a pixel length into a margin: densityDpi / 160 gives the density scale and textScale /
     * 100 a percentage. Example: size 48, textScale 15, 480 dpi gives 48 × 0.15 × 3 = 21.6,
     * rounded to 22.
     */
    private int scaleForDensity(int size) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float scale = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float ratio = textScale / 100f;
        return Math.round(size * ratio * scale);
    }

    /**
     * Treats currentView as a ViewGroup. NO_TARGET picks the spinner at child 0, scrolled to
     * getCornerRadius() when isCentered. Any other id is looked up inside an ActionMenuView that
     * must be the last child. With no match the tip is shown full screen.
     */
    private void showViewById(int id) {
        View highlightTarget = null;
        ViewGroup root = ((ViewGroup) currentView);
        int lastItemIndex = root.getChildCount() - 1;

        if (id == Tip.NO_TARGET) {
            highlightTarget = getSpinner();
            if (currentTip.isCentered()) {
                scrollSpinnerTo(currentTip.getCornerRadius());
            }
        } else if (root.getChildAt(lastItemIndex) instanceof ActionMenuView) {
            highlightTarget = ((ActionMenuView) root.getChildAt(lastItemIndex)).findViewById(id);
        }

        if (highlightTarget != null) {
            highlightView(highlightTarget);
        } else {
            showFullScreenTip();
        }
    }

    // Selects the given position in the spinner
    private void scrollSpinnerTo(int position) {
        Spinner spinner = getSpinner();
        // Skips positions past the adapter's end.
        if (position < spinner.getAdapter().getCount()) {
            spinner.setSelection(position);
        }
    }

    /**
     * Precondition: the tip's target is a ViewPager whose adapter is
     * FormsFragment.TutorialPagerAdapter. The list on page 0 is found using the getPadding() value
     * as a view id.
     */
    private ExpandableListView getExpandableList() {
        View parent = TutorialTargets.findTargetView(activity, currentTip);
        return ((FormsFragment.TutorialPagerAdapter) ((ViewPager) parent).getAdapter()).getPageView(0)
                .findViewById(currentTip.getPadding());
    }

    // Retrieves the spinner from the toolbar
    private Spinner getSpinner() {
        // The spinner is taken as child 0 of currentView.
        return (Spinner) ((ViewGroup) currentView).getChildAt(0);
    }

    /**
     * Dismisses and returns false once every tip has been taken. Otherwise it takes the tip at
     * currentIndex, finds its view (possibly null) and copies getMarginY into textScale.
     * currentIndex is incremented only after it has been read.
     */
    private boolean advanceToNextTip() {
        if (currentIndex == tips.size()) {
            dismiss();
            return false;
        }

        currentTip = tips.get(currentIndex);
        currentView = TutorialTargets.findTargetView(activity, currentTip);
        textScale = currentTip.getMarginY();

        currentIndex++;

        return true;
    }

    // Skips tips whose target view is not found
    private void advanceUntilViewReady() {
        // Recursion stops at a tip whose view was found or at the end of the list. At the end
        // advanceToNextTip has already dismissed, and currentView is null when every tip lacked a
        // view.
        if (!advanceToNextTip()) {
            return;
        }
        if (currentView == null) {
            advanceUntilViewReady();
        }
    }

    /**
     * Fills windowFrame; the frame reads as zero until the window is laid out, so it is read again
     * before deferred draws.
     */
    private void updateVisibleFrame() {
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(windowFrame);
    }

    /**
     * On a fresh start only the type checks below apply. After a restore, the first pass re-finds
     * a dismissable tip's real target and returns false. Later passes return false while a
     * non-dismissable target has zero size. AdapterView targets return true without removing the
     * listener, so each later layout redraws the tip. ViewPager targets wait until the list has an
     * adapter; otherwise the listeners are removed so this tip draws once.
     */
    private boolean isTargetReady() {
        if (restored) {
            // Always wait for the rootView layout
            if (currentTip.isDismissable() && !waitingForLayout) {
                if (TutorialTargets.findTargetView(activity, currentTip) == null) {
                    return false;
                }
                currentView = TutorialTargets.findTargetView(activity, currentTip);
            }

            if (!waitingForLayout) {
                waitingForLayout = true;
                return false;
            }

            // Wait for target view layout
            if (!currentTip.isDismissable() && (currentView.getWidth() == 0 || currentView.getHeight() == 0)) {
                return false;
            }
        }
        // Adapter views keep the layout listener registered
        if (currentView instanceof AdapterView) {
            return true;
        }

        if (currentView instanceof ViewPager) {
            ExpandableListView listView = getExpandableList();
            if (listView.getExpandableListAdapter() == null) {
                return false;
            }
        }

        resetListeners();
        return true;
    }

    /**
     * Adds one indicator tab per tip, including tips whose view will be skipped.
     */
    private void setupIndicatorAndListener() {
        for (int i = 0; i < tips.size(); i++) {
            tabIndicator.addTab(tabIndicator.newTab().setIcon(R.drawable.page_indicator_default));
        }
        // A screen location of (0, 0) or a frame top of 0 is taken to mean the window is not laid
        // out yet.
        currentView.getLocationOnScreen(location);

        updateVisibleFrame();

        // Wait for the view to layout before drawing
        if ((location[0] == 0 && location[1] == 0 && !currentTip.isShowArrow())
                || windowFrame.top == 0
                || currentTip.isSkippable()
                || currentTip.isDismissable()) {
            // Toolbar (skippable) and list (dismissable) tips always wait, since their inner
            // children are read at draw time; isTargetReady or onDestroyView removes the listener.
            currentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            showCurrentTip();
        }
    }

    /**
     * Unlike onCreateView, this draws the next tip immediately without waiting for a layout pass.
     * Tips without a view are skipped recursively, and the end of the list dismisses.
     */
    private void showNextTip() {
        resetState();

        if (!advanceToNextTip()) {
            return;
        }

        if (currentView != null) {
            showCurrentTip();
        } else {
            showNextTip();
        }
    }

    /**
     * Dismissable tips may also be registered on the root view (see resolveTargetView), so both
     * registrations are removed.
     */
    private void resetListeners() {
        removeGlobalLayoutListener(currentView);

        if (currentTip != null && currentTip.isDismissable()) {
            removeGlobalLayoutListener(activity.getWindow().getDecorView().getRootView());
        }
    }

    /**
     * The count includes skipped tips.
     */
    @VisibleForTesting
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Gets presenter.
     *
     * @return the presenter
     */
    @VisibleForTesting
    @NonNull
    public IdlingResource getPresenter() {
        // Only after this call is idlingResource non-null, which enables it in showCurrentTip.
        idlingResource = (FeatureFlag) FeatureFlags.getTipsDialog();
        return idlingResource;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                resetState();
                dismiss();
                break;
            case R.id.btn_next_tip:
                showNextTip();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Style_FullScreen_Dialog);
        // Retained so tips, index and tip state survive a configuration change; onCreateView then
        // receives saved state and sets restored.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Make sure we remove the dialog's title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.dialog_tips, container, false);

        if (savedInstanceState != null) {
            restored = true;
        }

        // Refreshed on each view creation because a retained instance outlives the activity it was
        // built with.
        activity = getActivity();

        tipsContainer = view.findViewById(R.id.tips_container);
        ((ImageView) view.findViewById(R.id.img_close)).setOnClickListener(this);
        nextButton = view.findViewById(R.id.btn_next_tip);
        nextButton.setOnClickListener(this);
        tabIndicator = view.findViewById(R.id.pageIndicator);

        if (!restored) {
            advanceUntilViewReady();
            // No tip had a view (or the list was empty), and advanceToNextTip has already
            // dismissed, so no indicator or listener is set up.
            if (currentView == null) {
                return view;
            }
        } else {
            resolveTargetView();
        }

        setupIndicatorAndListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        resetListeners();

        Dialog dialog = getDialog();
        // Without this, a retained dialog's dismiss message would dismiss the fragment when the
        // dialog is destroyed during a configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout() {
        // Ensure we are good to Draw
        if (!isTargetReady()) {
            return;
        }

        // Re-read here because the frame may still have been zero when setupIndicatorAndListener
        // first read it.
        updateVisibleFrame();

        // Show the current tip
        showCurrentTip();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Makes the dialog window full width and height so the overlay spans the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Gets tab count.
     *
     * @return the tab count
     */
    @VisibleForTesting
    public int getTabCount() {
        return tabIndicator.getTabCount();
    }

    /**
     * Show from tips activity.
     */
    public void showFromActivity() {
        // Relies on the activity set by createFromBuilder.
        show(activity.getSupportFragmentManager());
    }

    /**
     * isFullScreen is true when setMarginX was called; the marginX value is then passed as the
     * stroke colour. The colour is set before setShape, whose invalidate schedules the draw.
     */
    private void createTipView(int left, int top, int right, int bottom, int radius) {
        tipsView = new TipsView(getContext(), null);
        tipsView.setColor(currentTip.getBackgroundColor());

        if (currentTip.isFullScreen()) {
            tipsView.setStroke(currentTip.getMarginX());
        }

        tipsView.setShape(new RectF(left, top, right, bottom), radius);
    }

    /**
     * Builds the cut-out around the view's centre in window coordinates, raised by
     * windowFrame.top. Circle: a square of side longestSide + 2 × scaleForDensity(longestSide),
     * with corner radius longestSide + 2 × textScale. Example at 160 dpi, textScale 15, a 100×40
     * view at (20, 300), frame top 60: the centre is (70, 320), the margin 15, the rect runs from
     * 5,195 to 135,325 and the radius is 130. Other shapes pad by scaleForDensity of the shorter
     * side (6: 14,234 to 126,286), with radius 130 for ROUNDED and 0 for RECTANGLE.
     */
    private void highlightView(View highlightTarget) {
        highlightTarget.getLocationInWindow(location);

        final int statusBarHeight = windowFrame.top;
        final int width = highlightTarget.getWidth();
        final int height = highlightTarget.getHeight();
        final int x = location[0] + (width / 2);
        final int y = location[1] + (height / 2);

        int top;
        int left;
        int right;
        int bottom;
        int radius = 0;

        int longestSide = width >= height ? width : height;

        if (currentTip.getShape() == Tip.TipShape.CIRCLE) {
            // Margin scaled from the longest side
            int circumradius = scaleForDensity(longestSide);

            right = x + (longestSide / 2) + circumradius;
            bottom = y + (longestSide / 2) + circumradius - statusBarHeight;
            radius = longestSide + textScale * 2;
            left = x - (longestSide / 2) - circumradius;
            top = y - (longestSide / 2) - circumradius - statusBarHeight;

        } else {
            // Margin scaled from the shortest side
            int margin = scaleForDensity(width > height ? height : width);

            left = x - (width / 2) - margin;
            top = y - (height / 2) - margin - statusBarHeight;
            right = x + (width / 2) + margin;
            bottom = y + (height / 2) + margin - statusBarHeight;

            if (currentTip.getShape() == Tip.TipShape.ROUNDED) {
                radius = longestSide + textScale * 2;
            }
        }

        if (expanded) {
            // Add the length of dropdown listview to the bottom size
            ExpandableListView list = getExpandableList();
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            // Extends the bottom over the expanded group's rows, counting each row as tall as the
            // target; 3 children at height 40 add 120.
            bottom += adapter.getChildrenCount(currentTip.getMargin()) * height;
        }

        if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            // In this rotation the horizontal edges are shifted by windowFrame.left, which is
            // nonzero when the visible frame starts right of the window's left edge.
            left -= windowFrame.left;
            right -= windowFrame.left;
        }

        createTipView(left, top, right, bottom, radius);
    }

    private void removeGlobalLayoutListener(View view) {
        // currentView is null when no tip found a view, which onDestroyView can hit.
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Picks the view to highlight for a list tip, with margin used as an index and getPadding() as
     * a view id. For an AdapterView it returns the visible child at that index, then that child's
     * descendant with the id, or null. For a ViewPager it expands group margin, marks expanded and
     * returns the list's child at that index, or null when the group is missing. Any other view is
     * returned unchanged.
     */
    private View findHighlightView(View view, int margin) {
        View highlightTarget;

        if (view instanceof AdapterView) {
            highlightTarget = ((AdapterView<?>) view).getChildAt(margin);
            if (highlightTarget == null) {
                return null;
            }
            highlightTarget = highlightTarget.findViewById(currentTip.getPadding());
        } else if (view instanceof ViewPager) {
            ExpandableListView list = getExpandableList();
            ExpandableListAdapter adapter = list.getExpandableListAdapter();

            if (adapter != null && adapter.getGroupCount() > margin) {
                expanded = true;
                list.expandGroup(margin);
                view = list.getChildAt(margin);
            } else {
                return null;
            }
            highlightTarget = view;
        } else {
            highlightTarget = view;
        }
        return highlightTarget;
    }

    public void show(@NonNull FragmentManager manager) {
        DialogUtils.showDialog(manager, this, TAG);
    }

    /**
     * The type Tips dialog builder.
     */
    public static class TipsDialogBuilder {

        private FragmentActivity activity;
        private List<Tip> tips = new ArrayList<>();

        /**
         * Instantiates a new Tips dialog builder.
         *
         * @param activity the activity
         */
        public TipsDialogBuilder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * Instantiates a new Tips dialog builder.
         *
         * @param fragment the fragment
         */
        public TipsDialogBuilder(Fragment fragment) {
            // getActivity() is null when the fragment is not attached to an activity.
            activity = fragment.getActivity();
        }

        /**
         * Add tip tips dialog builder.
         *
         * @param builder the builder
         * @return the tips dialog builder
         */
        public TipsDialogBuilder addTip(Tip.TipBuilder builder) {
            // Built right away, so later calls on the same TipBuilder don't change this Tip;
            // adding one builder twice gives two tips with equal values.
            Tip tip = builder.build();
            tips.add(tip);
            return this;
        }

        /**
         * Build tips dialog.
         *
         * @return the tips dialog
         */
        public TipsDialog build() {
            return TipsDialog.createFromBuilder(this);
        }

    }
}
