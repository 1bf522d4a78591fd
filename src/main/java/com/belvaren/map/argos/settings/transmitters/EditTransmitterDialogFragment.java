/*
 * Dialog for editing one transmitter's description and pin color. newInstance packs the
 * transmitter into the arguments, onCreate reads it back, and onCreateDialog builds an alert with
 * a name field filled from the description and a color grid built from PinColors. A color tap
 * changes the transmitter at once through ColorItemClickListener. The name is copied in only when
 * OK is pressed, by ConfirmClickListener, which then passes the transmitter to the listener
 * captured in onAttach; Cancel just dismisses.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.map.argos.util.PinColors;
import com.belvaren_marlin.R;

public class EditTransmitterDialogFragment extends DialogFragment {

    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String ARG_TRANSMITTER = "transmitter";

    /**
     * Host activity, set in onAttach and cleared in onDetach; read by ConfirmClickListener.
     */
    OnTransmitterEditedListener listener;


    /**
     * The instance being edited. The click listeners change it directly, and ConfirmClickListener
     * passes it on.
     */
    ArgosTransmitter transmitter;

    /**
     * Read by ConfirmClickListener when OK is pressed.
     */
    EditText nameInput;

    @Override
    public void onAttach(Context context) {
        if (context instanceof Activity) {
            // The cast throws ClassCastException if the host activity does not implement
            // OnTransmitterEditedListener; ArgosManageTransmittersActivity implements it.
            listener = (OnTransmitterEditedListener) context;
            super.onAttach(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance, so the fragment must be created through it.
        transmitter = getArguments().getParcelable(ARG_TRANSMITTER);
        setStyle(STYLE_NORMAL, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.argos_manage_transmitters_edit_transmitter_dialog_title))
                .setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener(this));

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because AlertDialog.Builder.setView attaches it.
        View view = inflater.inflate(R.layout.fragment_argos_transmitter_edit_dialog, null);
        nameInput = view.findViewById(R.id.argos_edit_transmitter_dialog_name);
        // Filled with the current description, so confirming without typing keeps the description
        // unchanged.
        nameInput.setText(transmitter.getDescription());

        setupColorPicker((GridView)view.findViewById(R.id.argos_edit_transmitter_dialog_color_picker_grid));

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * The transmitter travels as a Parcelable argument, so onCreate can read it back when the
     * framework recreates the fragment.
     */
    static EditTransmitterDialogFragment newInstance(@NonNull ArgosTransmitter transmitter) {
        EditTransmitterDialogFragment fragment = new EditTransmitterDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TRANSMITTER, transmitter);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupColorPicker(GridView gridView) {
        int[] palette = PinColors.buildPalette();
        ColorOption[] options = new ColorOption[palette.length];
        // One option per palette entry. Entries equal to the transmitter's current color start
        // selected, which may be none if that color is not in the palette.
        for (int i = 0; i < palette.length; ++i) {
            options[i] = new ColorOption(palette[i] == transmitter.getColor(), palette[i]);
        }
        ColorPickerAdapter adapter = new ColorPickerAdapter(getActivity(), options);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ColorItemClickListener(this, adapter));
    }

    interface OnTransmitterEditedListener {
        void onTransmitterEdited(@NonNull ArgosTransmitter transmitter);
    }

    /**
     * One swatch of the grid: a color value and whether it is drawn as selected.
     */
    class ColorOption {
        private boolean selected;
        private int color;

        public ColorOption(boolean selected, int color) {
            this.selected = selected;
            this.color = color;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Grid adapter over a fixed option array. Selection is kept in the options, so redrawing after
     * selectColor shows the change.
     */
    public class ColorPickerAdapter extends BaseAdapter {
        private Context context;
        private ColorOption[] colors;

        public ColorPickerAdapter(Context context, ColorOption[] colors) {
            this.context = context;
            this.colors = colors;
        }

        /**
         * Marks every option whose color equals the argument and clears the rest; with no match,
         * no option stays selected.
         */
        public void selectColor(int color) {
            for (ColorOption option : colors) {
                if (option.getColor() != color) {
                    option.setSelected(false);
                } else {
                    option.setSelected(true);
                }
            }
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            // ColorItemClickListener looks options up by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout frameLayout;
            FrameLayout innerFrame;
            View view;
            ColorOption option = colors[position];

            // A new cell is nested as outer frame, inner frame and swatch view; a recycled cell is
            // unpacked by child index, which relies on that nesting.
            if (convertView == null) {
                frameLayout = new FrameLayout(context);
                // Fixed cell size in raw pixels, as are the margins and padding below.
                frameLayout.setLayoutParams(new AbsListView.LayoutParams(85, 45));

                innerFrame = new FrameLayout(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                params.setMargins(4, 4, 4, 4);
                innerFrame.setLayoutParams(params);
                // The padding leaves a band of the inner frame around the swatch, and that band's
                // background forms the selection border.
                innerFrame.setPadding(8, 8, 8, 8);

                view = new View(context);
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

                frameLayout.addView(innerFrame);
                innerFrame.addView(view);
            }
            else {
                frameLayout = (FrameLayout) convertView;
                innerFrame = (FrameLayout) frameLayout.getChildAt(0);
                view = innerFrame.getChildAt(0);
            }
            // Set on every call so a recycled cell does not keep the previous position's border.
            if (option.isSelected()) {
                innerFrame.setBackgroundColor(Color.WHITE);
            }
            else {
                innerFrame.setBackgroundColor(Color.TRANSPARENT);
            }
            view.setBackgroundColor(option.getColor());

            return frameLayout;
        }
    }
}
