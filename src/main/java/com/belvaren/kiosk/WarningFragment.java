/*
 * Fragment that shows a warning message with an OK button. The message travels from newInstance
 * into the arguments bundle, is read in onCreate and is put on screen in onViewCreated. A tap on
 * OK returns to SplashscreenActivity and finishes the host; a long press goes to
 * ReportLongClickListener.
 */
package com.belvaren.kiosk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvaren.ui.SplashscreenActivity;
import com.belvaren.ui.fragment.BaseFragment;
import com.belvaren_marlin.R;

public class WarningFragment extends BaseFragment {

    private static final String ARG_WARNING_MESSAGE = "warning_message";

    private String message = "";

    public WarningFragment() {
    }

    /**
     * The text goes in the arguments bundle rather than a constructor parameter: the system
     * recreates fragments through the empty constructor and restores only the arguments.
     */
    public static WarningFragment newInstance(String message) {
        WarningFragment f = new WarningFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_WARNING_MESSAGE, message);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Does nothing when detached. CLEAR_TOP with SINGLE_TOP reuses an existing
     * SplashscreenActivity and drops activities above it instead of stacking a new copy; finishing
     * the host then removes the warning screen.
     */
    final void returnToSplash() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SplashscreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to an empty string when the key is missing.
            message = getArguments().getString(ARG_WARNING_MESSAGE, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crash_warning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView errorMsg = view.findViewById(R.id.error_message);
        ScrollView scrollView = view.findViewById(R.id.error_container);
        Button ok = view.findViewById(R.id.btn_ok);

        scrollView.setVisibility(View.GONE);

        errorMsg.setText(message);
        ok.setOnClickListener(new OkClickListener(this));
        ok.setOnLongClickListener(new ReportLongClickListener(this));
    }
}
