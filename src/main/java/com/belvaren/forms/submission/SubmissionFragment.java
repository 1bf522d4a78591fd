/*
 * Retained fragment that owns a form submission task and relays its start and finish reports to
 * whichever activity is attached when each report arrives. The task reports to an internal
 * forwarder rather than to the activity, so a task that outlives an activity recreation still
 * reaches the new one. A finish that arrives while no activity is attached is recorded and
 * delivered from onActivityCreated once a callback is set again.
 */
package com.belvaren.forms.submission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.FormsActivity;

public class SubmissionFragment extends Fragment {
    private static final String TAG = "SubmissionFragment";

    public static final String FRAGMENT_TAG = "TAG_FORM_SUBMISSION_FRAGMENT";

    // Reference to the fragment's listener
    private SubmissionCallback callback;
    public interface SubmissionCallback {
        void onSubmissionStarted();
        void onSubmissionFinished();
    }

    /**
     * Survives activity recreation because the instance is retained; null until startSubmission
     * runs.
     */
    private SubmissionTask task;

    // Set when the task finishes while no activity is attached
    private boolean finishPending;

    // Hands the task's reports to whichever activity is attached when they arrive
    private final SubmissionCallback forwardingCallback = new SubmissionCallback() {
        @Override
        public void onSubmissionStarted() {
            if (null != callback) {
                callback.onSubmissionStarted();
            }
        }

        @Override
        public void onSubmissionFinished() {
            if (null != callback) {
                callback.onSubmissionFinished();
            } else {
                finishPending = true;
            }
        }
    };

    public SubmissionFragment() {/*  Required empty public constructor */}

    public static SubmissionFragment newInstance() {
        return new SubmissionFragment();
    }

    /**
     * Each call builds and executes a new task and replaces any earlier reference; the context and
     * client go straight to the task.
     */
    public void startSubmission(Context context, CmServiceClient heartbeatClient, Intent intent) {
        // The task reports through the forwarder, which reaches the activity attached at that
        // time.
        task = new SubmissionTask(context, forwardingCallback, heartbeatClient);
        task.execute(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedState) {
        super.onActivityCreated(savedState);
        // The task sets its submitted flag only when it has no callback at finish, which needs
        // clearCallback to have run, since here it always holds the forwarder.
        if (null != task && task.isSubmitted() && null != callback) {
            AppLogger.debug(TAG, "onActivityCreated: Pending result in PostSubmitTask");
            callback.onSubmissionFinished();
            task.resetSubmitted();
        }
        if (finishPending && null != callback) {
            finishPending = false;
            callback.onSubmissionFinished();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppLogger.debug(TAG, "onAttach");
        // Only an activity implementing SubmissionCallback becomes the target; a FormsActivity
        // also gives an existing task its client, which the task prefers when connected.
        if (context instanceof SubmissionCallback) {
            callback = (SubmissionCallback) context;
            // hand an existing task the activity's current client
            if (null != task && context instanceof FormsActivity) {
                task.setClient(((FormsActivity)context).getCmClient());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        // Retaining the instance keeps the task, the forwarder and finishPending alive through
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With no callback, a finish report during detachment sets finishPending instead.
        callback = null;
    }
}
