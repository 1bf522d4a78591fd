package com.belvaren.cm.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.belvaren.AppConstants;

/**
 * List of persistent data saved across service invocations.
 */
public class ServicePreferences {
    private static final String PREFS_NAME = "cmservice_prefs" ;
    private static final String KEY_MAC_ADDR = "cmservice_key_mac_addr" ;
    private static final String KEY_TRANSFER_ID = "cmservice_key_transfer_id" ;

    private static final String KEY_MOCK_SERVICE_RUNNING = "PREF_MOCK_SERVICE_RUNNING" ;

    private final SharedPreferences prefs ;
    private static ServicePreferences instance ;

    private ServicePreferences(@NonNull Context context){
        this.prefs = context.getSharedPreferences(PREFS_NAME,AppConstants.MULTI_PROCESS_MODE) ;
    }

    public static ServicePreferences getInstance(@NonNull Context context){
        if(instance == null){
            instance = new ServicePreferences(context) ;
        }
        return instance ;
    }


    public String getMacAddress(){
        return prefs.getString(KEY_MAC_ADDR,"") ;
    }


    public int nextTransferId(){
        int transferId = prefs.getInt(KEY_TRANSFER_ID,0) ;
        SharedPreferences.Editor editor = prefs.edit();
        transferId++ ;
        editor.putInt(KEY_TRANSFER_ID,transferId).apply();
        return transferId ;
    }


    public boolean isMockServiceRunning() {
        return prefs.getBoolean(KEY_MOCK_SERVICE_RUNNING,false) ;
    }


    public void saveMacAddress(@NonNull BluetoothDevice device){
        prefs.edit().putString(KEY_MAC_ADDR,device.getAddress()).apply();
    }


    public void clearMacAddress(){
        prefs.edit().remove(KEY_MAC_ADDR).apply();
    }

    public boolean hasKey(String key){
        return prefs.contains(key) ;
    }

    public void setMockServiceRunning(boolean isMockRunning){
        prefs.edit().putBoolean(KEY_MOCK_SERVICE_RUNNING,isMockRunning).apply();
    }
}
