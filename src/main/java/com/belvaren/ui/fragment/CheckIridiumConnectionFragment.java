/*
 * Shows a "checking connection" screen and polls the satellite connection until a status report
 * carries a positive rssi. onResume binds the connection client, and onPause disconnects it. Once
 * the client reports onConnected, the poll task is posted on the main handler. Each status report
 * with rssi above 0 stores the signal strength in AppPreferences and posts a ConnectedRunnable.
 * Any other report re-posts the poll task after 5000 ms. The host activity must implement
 * CheckIridiumConnectionFragmentListener, and fadeOutConnecting hands the end of its fade to a
 * FadeOutAnimationListener.
 */
package com.belvaren.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.iridium.model.impl.ChannelCounters;
import app.iridium.model.impl.NetworkStatus.NetworkState;
import com.belvaren.cm.CmServiceClient;
import com.belvaren.cm.ServiceCallbacks;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren_marlin.R;

import java.util.Date;

/**
 * Fragment that checks the satellite connection until a signal is reported.
 *
 */
public class CheckIridiumConnectionFragment extends BaseFragment
        implements ServiceCallbacks.ConnectionListener {

    // debug
    static final String TAG = "CheckIridiumConnectionFragment";

    /**
     * Both layouts are assigned in onCreateView, so fadeOutConnecting needs the view to exist
     * before it is called.
     */
    LinearLayout connectingLayout;
    LinearLayout connectedLayout;

    /**
     * Created once in the constructor and reused for every post and postDelayed, so the same
     * runnable instance is queued each time.
     */
    Runnable connectionCheckTask;
    /**
     * Created in onCreate with this fragment as the callback target, so status reports and
     * connection events arrive in the methods below; onPause and onResume dereference it.
     */
    CmServiceClient connectionManager;
    /**
     * Created in onCreate with the no-argument constructor, so it is tied to the looper of the
     * thread running onCreate, and posted runnables run on that thread.
     */
    Handler handler;

    /**
     * Volatile, so a value written on one thread is visible to onConnected on another; while it is
     * true, onConnected does not start polling.
     */
    volatile boolean finished;

    CheckIridiumConnectionFragmentListener listener;

    public CheckIridiumConnectionFragment() {
        // Required empty public constructor
        connectionCheckTask = new ConnectionPollRunnable(this);
    }

    /**
     * Listener implemented by the owning activity.
     */
    public interface CheckIridiumConnectionFragmentListener {
        void onIridiumConnected();
    }


    /**
     * Called to fade out the 'Checking connection' graphic and text.
     */
    final void fadeOutConnecting() {
        // The platform's short animation duration is read once and given both to the fade and to
        // the listener that handles its end.
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Fades the connecting layout to fully transparent over the short duration; what happens
        // afterwards is decided by the listener.
        connectingLayout.animate()
                .alpha(0f)
                .setDuration(shortAnimTime)
                .setListener(new FadeOutAnimationListener(this, shortAnimTime));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails at attach time if the host does not implement the listener, and it is
            // rethrown with a message naming the host.
            listener = (CheckIridiumConnectionFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CheckIridiumConnectionFragment.CheckIridiumConnectionFragmentListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in the constructor because getActivity() is only available once
        // the fragment is attached.
        connectionManager = new CmServiceClient(getActivity(), 0, this);
        handler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_check_iridium_connection, container, false);

        connectingLayout = view.findViewById(R.id.linearLayout_satellite_connecting);
        connectedLayout = view.findViewById(R.id.linearLayout_satellite_connected);

        return view;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // After cleanup the field is nulled, so a second onDestroy does nothing.
        if (connectionManager != null) {
            connectionManager.cleanup();
            connectionManager = null;
        }
    }


    @Override
    public void onPause() {

        super.onPause();

        // Disconnects only when connected; onResume binds only when not connected, so each pause
        // and resume pair releases and re-binds the client.
        if (connectionManager.isConnected()) {
            connectionManager.disconnect();
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        if (!connectionManager.isConnected()) {
            connectionManager.bindToService();
        }
    }


    @Override
    public void onThoriumStatusReport(int status, int rssi, int thoriumId, BluetoothDevice device) {

        // Example: an rssi of 0 or below re-posts the poll task with a 5000 ms delay, so a check
        // repeats every 5 seconds until a report with an rssi of 1 or more arrives.
        AppLogger.debug(TAG, "status report " + status);

        // got a status report, do we have a signal yet?
        if (rssi > 0) {

            // set the signal strength
            AppPreferences preferences = new AppPreferences(this.getActivity().getApplicationContext());
            // The signal strength is saved before the connected runnable is posted, so it is
            // stored by the time that runnable runs on the handler's thread.
            preferences.setSignalStrength(rssi);

            // make sure we're on the main thread
            handler.post(new ConnectedRunnable(this));
        }
        else {
            // keep trying
            handler.postDelayed(connectionCheckTask, 5000L);
        }
    }

    @Override
    public void onConnected() {

        // keep trying
        AppLogger.debug(TAG, "cmConnected");

        // Once finished is set, a later reconnect, such as the one after a pause and resume, does
        // not restart polling.
        if (!finished) {
            handler.post(connectionCheckTask);
        }
    }


    /**
     * This and the remaining ConnectionListener callbacks are required by the interface and ignore
     * their events here.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onBundleEvent(int status, int thoriumId, Bundle data) {

    }

    @Override
    public void onDeviceEvent(int event, BluetoothDevice device) {

    }

    @Override
    public void onThoriumError(int code, String message) {

    }

    @Override
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message,
                                int type) {

    }

    @Override
    public void onChannelCounters(ChannelCounters counters) {

    }

    @Override
    public void onNetworkStateChanged(NetworkState networkState) {

    }

    @Override
    public void onLocationUpdate(boolean dataAvail, String lat, String lon, int heading,
                                  float speed, Date date, int rssi, boolean systemDateCorrect) {

    }
}
