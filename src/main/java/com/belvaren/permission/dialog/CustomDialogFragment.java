/*
 * Shows an AlertDialog described entirely by a Bundle of arguments, so the description survives
 * fragment recreation. Builder fills that Bundle, newInstance attaches it to a new fragment with
 * any positive listener, and show replaces an existing fragment under the same tag before showing.
 * onAttach then takes any button listener the host implements, and onCreateDialog reads each
 * argument that is present and wires each button to a click listener carrying the request code.
 * Listeners are not in the Bundle, so after recreation they come from onAttach or attachListener.
 */
package com.belvaren.permission.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Bundle keys; an absent key leaves that part of the dialog unset, so setters can be combined
     * freely.
     */
    private static final String ARG_TITLE = "ARGUMENT_TITLE";
    private static final String ARG_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON = "ARGUMENT_POSITIVE_BUTTON";
    private static final String ARG_NEGATIVE_BUTTON = "ARGUMENT_NEGATIVE_BUTTON";
    private static final String ARG_NEUTRAL_BUTTON = "ARGUMENT_NEUTRAL_BUTTON";
    private static final String ARG_IS_CANCELABLE = "ARGUMENT_IS_CANCELABLE";
    private static final String ARG_THEME = "ARGUMENT_THEME";
    private static final String ARG_ICON_ID = "ARGUMENT_ICON_ID";
    private static final String ARG_ID = "ARGUMENT_ID";


    /**
     * Read by the click listeners at click time; each may be null, in which case that click is
     * ignored.
     */
    DialogCallbacks.NeutralButtonListener neutralListener;
    DialogCallbacks.NegativeButtonListener negativeListener;
    DialogCallbacks.PositiveButtonListener positiveListener;

    /**
     * Interfaces a host can implement; each receives the request code set with setRequestCode.
     */
    public static class DialogCallbacks {
        public interface PositiveButtonListener {
            void onDialogPositiveButtonClick(DialogInterface dialogInterface, int id);
        }

        public interface NegativeButtonListener {
            void onNegativeButtonClick(DialogInterface dialogInterface, int id);
        }

        public interface NeutralButtonListener {
            void onNeutralButtonClick(int id);
        }
    }

    /**
     * Each setter stores one key and returns the builder for chaining; a repeated call overwrites
     * the earlier value.
     */
    public static class Builder {

        /**
         * Held outside the Bundle because a listener cannot be stored in it; newInstance copies it
         * onto the fragment.
         */
        private DialogCallbacks.PositiveButtonListener positiveListener;

        private Bundle args;

        public Builder() {
            this.args = new Bundle();
        }

        /**
         * Shares ARG_MESSAGE with setMessageResId, so the later call wins; onCreateDialog tells
         * them apart by type.
         */
        public Builder setMessage(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        /**
         * Passed to every button listener; without it they receive -1.
         */
        public Builder setRequestCode(int id) {
            args.putInt(ARG_ID, id);
            return this;
        }

        public Builder setMessageResId(@StringRes int messageResId) {
            args.putInt(ARG_MESSAGE, messageResId);
            return this;
        }

        public Builder setNegativeButtonResId(@StringRes int negativeButtonResId) {
            args.putInt(ARG_NEGATIVE_BUTTON, negativeButtonResId);
            return this;
        }

        public Builder setNeutralButtonResId(@StringRes int neutralButtonResId) {
            args.putInt(ARG_NEUTRAL_BUTTON, neutralButtonResId);
            return this;
        }

        public Builder setPositiveButtonResId(@StringRes int positiveButtonResId) {
            args.putInt(ARG_POSITIVE_BUTTON, positiveButtonResId);
            return this;
        }

        public Builder setTheme(@StyleRes int theme) {
            args.putInt(ARG_THEME, theme);
            return this;
        }

        public Builder setTitleResId(@StringRes int titleResId) {
            args.putInt(ARG_TITLE, titleResId);
            return this;
        }

        /**
         * onAttach replaces this listener when the host implements PositiveButtonListener.
         */
        public Builder setPositiveButton(@StringRes int positiveButtonResId, DialogCallbacks.PositiveButtonListener positiveButtonListener) {
            args.putInt(ARG_POSITIVE_BUTTON, positiveButtonResId);
            this.positiveListener = positiveButtonListener;
            return this;
        }

        public Bundle getArguments() {
            return args;
        }

        public DialogCallbacks.PositiveButtonListener getPositiveListener() {
            return positiveListener;
        }

        public Builder setCancelable(boolean isCancelable) {
            args.putBoolean(ARG_IS_CANCELABLE, isCancelable);
            return this;
        }

        public Builder setIconResId(@DrawableRes int iconResId) {
            args.putInt(ARG_ICON_ID, iconResId);
            return this;
        }

        public CustomDialogFragment build() {
            return newInstance(this);
        }

        /**
         * Must run on the UI thread; returns the fragment so the caller can keep a handle to it.
         */
        @UiThread
        public CustomDialogFragment show(FragmentManager fm, String tag) {
            CustomDialogFragment dialogFragment = build();
            showDialog(fm, dialogFragment, tag);
            return dialogFragment;
        }

        /**
         * Removing the old fragment and showing the new one in one transaction keeps at most one
         * dialog under the tag.
         */
        private void showDialog(FragmentManager mgr, DialogFragment dialog, String tag) {
            FragmentTransaction ft = mgr.beginTransaction();
            Fragment prev = mgr.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }

            dialog.show(ft, tag);
        }
    }

    /**
     * Fragments recreated by the system use the no-argument constructor, so the description goes
     * through setArguments rather than fields.
     */
    public static CustomDialogFragment newInstance(Builder builder) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(builder.getArguments());
        fragment.setPositiveListener(builder.getPositiveListener());
        return fragment;
    }

    public void setPositiveListener(DialogCallbacks.PositiveButtonListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * Runs on each attach, including after recreation; a host implementing an interface takes that
     * role, overriding a listener set through the builder.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Activity is listening to positive button.
        if (context instanceof DialogCallbacks.PositiveButtonListener) {
            positiveListener = (DialogCallbacks.PositiveButtonListener) context;
        }
        if (context instanceof DialogCallbacks.NegativeButtonListener) {
            negativeListener = (DialogCallbacks.NegativeButtonListener) context;
        }
        if (context instanceof DialogCallbacks.NeutralButtonListener) {
            neutralListener = (DialogCallbacks.NeutralButtonListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (getArguments().containsKey(ARG_THEME)) {
            builder = new AlertDialog.Builder(getActivity(), getArguments().getInt(ARG_THEME));
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        if (getArguments().containsKey(ARG_TITLE)) {
            builder.setTitle(getArguments().getInt(ARG_TITLE));
        }

        if (getArguments().containsKey(ARG_MESSAGE)) {
            // An int came from setMessageResId and is read as a string resource; anything else,
            // such as a String from setMessage, is shown as text.
            Object message = getArguments().get(ARG_MESSAGE);

            if (message instanceof Integer) {
                builder.setMessage((int) message);
            } else {
                builder.setMessage(message.toString());
            }
        }

        if (getArguments().containsKey(ARG_ICON_ID)) {
            builder.setIcon(getArguments().getInt(ARG_ICON_ID));
        }

        // Defaults to -1 when setRequestCode was never called.
        int id = getArguments().getInt(ARG_ID, -1);

        if (getArguments().containsKey(ARG_POSITIVE_BUTTON)) {
            builder.setPositiveButton(getArguments().getInt(ARG_POSITIVE_BUTTON), new PositiveClickListener(this, id));
        }

        if (getArguments().containsKey(ARG_NEGATIVE_BUTTON)) {
            builder.setNegativeButton(getArguments().getInt(ARG_NEGATIVE_BUTTON), new NegativeClickListener(this, id));
        }

        if (getArguments().containsKey(ARG_NEUTRAL_BUTTON)) {
            builder.setNeutralButton(getArguments().getInt(ARG_NEUTRAL_BUTTON), new NeutralClickListener(this, id));
        }

        // Applied to the fragment rather than the AlertDialog because DialogFragment controls
        // whether its dialog can be cancelled.
        if (getArguments().containsKey(ARG_IS_CANCELABLE)) {
            setCancelable(getArguments().getBoolean(ARG_IS_CANCELABLE));
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * True when any fragment is registered under the tag, whatever its type.
     */
    public boolean hasFragmentWithTag(@NonNull FragmentManager manager, @NonNull String tag) {
        return manager.findFragmentByTag(tag) != null;
    }

    /**
     * Restores a positive listener after recreation, when savedInstanceState is non-null; on a
     * first start it does nothing. The fragment under the tag must be a CustomDialogFragment or
     * the cast throws ClassCastException.
     */
    public static void attachListener(Bundle savedInstanceState, String dialogTag, FragmentManager fragmentManager, DialogCallbacks.PositiveButtonListener listener) {
        if (savedInstanceState != null) {
            CustomDialogFragment dialogFragment = (CustomDialogFragment) fragmentManager.findFragmentByTag(dialogTag);
            if (dialogFragment != null) {
                dialogFragment.setPositiveListener(listener);
            }
        }
    }
}
