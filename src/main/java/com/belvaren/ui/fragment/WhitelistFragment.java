/*
 * Screen with a single switch that turns the email whitelist on or off. The switch starts from the
 * stored whitelist state. Changes go to WhitelistSwitchListener, which writes the new state and,
 * when the write fails, uses this fragment's switch and showMessage to roll back and report the
 * error.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.belvaren.util.EmailWhitelist;
import com.belvaren_marlin.R;

public class WhitelistFragment extends BaseFragment {
    /**
     * Created together with the fragment and reused each time the view is built.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new WhitelistSwitchListener(this);
    /**
     * Package-visible so the listener can set it back after a failed write.
     */
    Switch whitelistSwitch;

    public WhitelistFragment() {
    }

    /**
     * Shows a title-only dialog with an OK button; the listener uses it for error messages.
     */
    void showMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(message);
        builder.setNeutralButton(R.string.ok_cammelcase, null);
        builder.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached here; the fragment manager adds the returned view to container.
        View rootView = inflater.inflate(R.layout.fragment_change_whitelist_state, container, false);
        whitelistSwitch = (Switch) rootView.findViewById(R.id.switch_whitelist_state);
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not trigger a write.
        whitelistSwitch.setChecked(EmailWhitelist.isWhitelistEnabled(getActivity()));
        whitelistSwitch.setOnCheckedChangeListener(checkedListener);
        // Keeps this fragment instance across activity recreation.
        setRetainInstance(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_fragment_change_whitelist_state);


        return rootView;
    }
}
