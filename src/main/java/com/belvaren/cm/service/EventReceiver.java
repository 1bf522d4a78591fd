package com.belvaren.cm.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cls.thoriumx.IridiumServiceAPI.VmsLocation;

import com.belvaren.log.AppLogger;

/**
 * Class handling events sent to CMService via Broadcast.
 */
public class  EventReceiver extends BroadcastReceiver{
    private final static String TAG = EventReceiver.class.getSimpleName();
    private  volatile Handler handler ;

    public EventReceiver(Handler handler){
        this.handler = handler ;
    }

    /**
     * Replaces the handler that receives the events.
     * @param handler the new handler
     */
    public void setHandler(Handler handler){
        this.handler = handler ;
    }

    /**
     * Action on received events.
     * @param context The Context
     * @param intent event intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction() ;
        AppLogger.info(TAG,"Received event "+action);
        if(handler == null){
            AppLogger.info(TAG,"Service handler is null");
            return ;
        }
        switch (action){
            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_ALERT_BEVENT":{
                AppLogger.info(TAG,"Event of new alert received by Iridium Service");
                handler.sendEmptyMessage(-6);
                break;
            }

            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_SENT_BEVENT":{
                AppLogger.info(TAG,"Event of message sent by Iridium Service");
                handler.sendEmptyMessage(-7);
                break;
            }

            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_USER_MESSAGE_BEVENT":{
                AppLogger.info(TAG,"Event of new message received by Iridium Service");
                handler.sendEmptyMessage(-6);
                break;
            }

            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT" : {
                AppLogger.info(TAG,"Iridium service has started, attempt to connect...");

                handler.sendEmptyMessage(-5);

                break ;
            }

            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_NEW_GPS_FIX_REQUEST_BEVENT" : {
                boolean isLocationRequestTimedOut = intent.getBooleanExtra("isLocationRequestTimedout",true) ;
                if(!isLocationRequestTimedOut) {
                    VmsLocation location = intent.getParcelableExtra("locationDataKey") ;
                    AppLogger.debug(TAG,"Received new location via broadcast "+location);
                    Message locMessage = new Message() ;
                    locMessage.what = -8 ;
                    Bundle locBundle = new Bundle() ;
                    locBundle.putParcelable("CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA",location);
                    locMessage.setData(locBundle) ;
                    handler.sendMessage(locMessage);
                    // Reschedule the follow-up message five minutes after the latest fix
                    handler.removeMessages(-9);
                    Message m = new Message() ;
                    m.what = -9 ;
                    handler.sendMessageDelayed(m,5*60*1000);
                }else{
                    AppLogger.debug(TAG,"GPS location request timed out");
                }
                break;
            }

            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                AppLogger.info(TAG,"Bluetooth state changed.");
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        0);
                if(bluetoothState == BluetoothAdapter.STATE_OFF) {
                    AppLogger.info(TAG,"Bluetooth turned off");
                    handler.sendEmptyMessage(3);
                }
                break;
            }
            case Intent.ACTION_SCREEN_ON : {
                Message msg = new Message() ;
                msg.what = -10 ;
                AppLogger.debug(TAG,"RSSI : Send CheckRssi message on SCREEN_ON event");
                handler.sendMessageDelayed(msg,1000);
                break ;
            }
        }
    }
}
