/*
 * Holds one process-wide record of FA event progress: six on/off flags packed into one byte, keyed
 * by event-type strings, plus fields describing the event being transmitted (client id, type,
 * transmitting, sent-to-CM, PDR change and retry, clear-animation type). getInstance creates the
 * single instance on first use and fills it from MultiProcessPreferences through loadState. After
 * that, every setter and flag call changes memory only. Callers must call saveState to persist,
 * and loadState again to pick up values saved by another process. The keys used in loadState and
 * saveState must match, or values are lost across restarts.
 */
package com.belvaren.fa.state;

import android.content.Context;

import com.belvaren.prefs.MultiProcessPreferences;

import net.grandcentrix.tray.core.Preferences;

/**
 * This class keeps track of different FA events and their operation state.
 */
public class FaModuleState {

    /**
     * Each event type owns one distinct bit of moduleState, but bit order does not follow name
     * order: T3 is 0x02 and T1 is 0x04. Flags must therefore be reached through the type strings,
     * not by shifting.
     */
    private final byte FLAG_T0  = (byte) 0x01;
    private final byte FLAG_T3  = (byte) 0x02;
    private final byte FLAG_T1  = (byte) 0x04;
    private final byte FLAG_T2  = (byte) 0x08;
    private final byte FLAG_T10 = (byte) 0x10;
    private final byte FLAG_T11 = (byte) 0x20;

    // Singleton instance.
    private static FaModuleState instance;

    /**
     * setBits only ever turns on the six bits above, which keeps the value positive so the > 0
     * tests in the flag methods hold.
     */
    private byte moduleState           = 0x00;
    /**
     * Defaults here match the defaults passed in loadState, so a fresh instance and an unset key
     * give the same state.
     */
    private long transmittingClientId  = -1;
    private boolean transmitting       = false;
    private boolean eventSentToCm      = false;
    private String transmittingEventType = "";
    private boolean changesPdr         = false;
    private String clearAnimationEventType = "";
    private boolean needPdrRetry       = false;


    /**
     * Get instance of FaModuleState in app.
     */
    synchronized public static FaModuleState getInstance(Context context){
        if(instance == null){
            instance = new FaModuleState(context);
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * C-tor is private singleton thing.
     */
    private FaModuleState(Context context)
    {
        loadState(context);
    }

    /**
     * Set corresponding flag according to eventType
     */
    public void setFlagForType(String eventType)
    {
        // Unknown types fall through with no change, and a null type makes the string switch throw
        // NullPointerException. Example: starting from 0x00, T1 then T3 gives 0x04 then 0x06.
        switch(eventType)
        {
            case "T0":
                setBits(FLAG_T0);
                break;

            case "T1":
                setBits(FLAG_T1);
                break;

            case "T2":
                setBits(FLAG_T2);
                break;

            case "T3":
                setBits(FLAG_T3);
                break;

            case "T10":
                setBits(FLAG_T10);
                break;

            case "T11":
                setBits(FLAG_T11);
                break;
        }
    }

    /**
     * Checks if flag is set by event type.
     */
    public boolean isFlagSetForType(String eventType)
    {
        // Masks the type's bit. With moduleState 0x06, T3 gives 0x06 & 0x02 = 0x02, so true, and
        // T0 gives 0, so false; unknown types return false.
        switch(eventType)
        {
            case "T0":
                return (moduleState & FLAG_T0) > 0 ? true : false;

            case "T1":
                return (moduleState & FLAG_T1) > 0 ? true : false;

            case "T2":
                return (moduleState & FLAG_T2) > 0 ? true : false;

            case "T3":
                return (moduleState & FLAG_T3) > 0 ? true : false;

            case "T10":
                return (moduleState & FLAG_T10) > 0 ? true : false;

            case "T11":
                return (moduleState & FLAG_T11) > 0 ? true : false;

            default:
                return false;
        }
    }

    /**
     * Clears flag by event type.
     */
    public void clearFlagForType(String eventType)
    {
        // Other bits are kept; clearing an unset flag or an unknown type changes nothing.
        switch(eventType)
        {
            case "T0":
                clearBits(FLAG_T0);
                break;

            case "T1":
                clearBits(FLAG_T1);
                break;

            case "T2":
                clearBits(FLAG_T2);
                break;

            case "T3":
                clearBits(FLAG_T3);
                break;

            case "T10":
                clearBits(FLAG_T10);
                break;

            case "T11":
                clearBits(FLAG_T11);
                break;
        }
    }

    /**
     * Clears all transmit flags from module state.
     */
    private void clearTransmitFlags()
    {
        if((moduleState & FLAG_T0) > 0) moduleState ^= FLAG_T0;
        if((moduleState & FLAG_T3) > 0) moduleState ^= FLAG_T3;
        if((moduleState & FLAG_T1) > 0) moduleState ^= FLAG_T1;
        if((moduleState & FLAG_T2) > 0) moduleState ^= FLAG_T2;
    }

    /**
     * Clear listed bits from state flag
     */
    private void clearBits(byte flag)
    {
        // XOR is applied only when the bit is set, so this acts as AND-NOT and never turns a clear
        // bit on. Example: 0x06 with flag 0x02 becomes 0x04.
        if((moduleState & flag) > 0) moduleState ^= flag;
    }

    /**
     * Sets listed bit in state flag.
     */
    private void setBits(byte flag)
    {
        // XOR is applied only when the bit is clear, so repeated calls behave as OR and never
        // toggle a set bit off.
        if((moduleState & flag) == 0) moduleState ^= flag;
    }

    /**
     * Loads state information from preferences.
     */
    public void loadState(Context context){
        net.grandcentrix.tray.core.AbstractTrayPreference prefs = MultiProcessPreferences.getInstance(context);

        // The flags are stored as an int; the cast keeps the low eight bits.
        moduleState = (byte)prefs.getInt("fa_module_state", 0);
        transmittingClientId = prefs.getLong("fa_transmitting_event_clientid", -1);
        transmitting = prefs.getBoolean("fa_is_event_transmitting", false);
        eventSentToCm = prefs.getBoolean("fa_is_event_sent_to_cm", false);
        transmittingEventType = prefs.getString("fa_transmitting_event_type", "");
        changesPdr = prefs.getBoolean("fa_transmitting_event_changes_pdr", false);
        clearAnimationEventType = prefs.getString("fa_transmitting_clear_animation_event_type", "");
        needPdrRetry = prefs.getBoolean("fa_transmitting_event_need_pdr_retry", false);
    }

    /**
     * Persists module state to preferences.
     */
    public void saveState(Context context)
    {
        Preferences prefs = MultiProcessPreferences.getInstance(context);

        // The byte widens to int for storage and loadState narrows it back.
        prefs.putInt("fa_module_state", moduleState);
        prefs.putLong("fa_transmitting_event_clientid", transmittingClientId);
        prefs.putBoolean("fa_is_event_transmitting", transmitting);
        prefs.putBoolean("fa_is_event_sent_to_cm", eventSentToCm);
        prefs.putString("fa_transmitting_event_type", transmittingEventType);
        prefs.putBoolean("fa_transmitting_event_changes_pdr", changesPdr);
        prefs.putString("fa_transmitting_clear_animation_event_type", clearAnimationEventType);
        prefs.putBoolean("fa_transmitting_event_need_pdr_retry", needPdrRetry);
    }

    /**
     * Exposed getters and setters.
     */
    public boolean isEventSentToCm() {
        return eventSentToCm;
    }
    public void setEventSentToCm(boolean state){
        eventSentToCm = state;
    }

    public long getTransmittingClientId() {
        return transmittingClientId;
    }
    public void setTransmittingClientId(long clientId)
    {
        transmittingClientId = clientId;
    }

    public boolean isTransmitting() {
        return transmitting;
    }
    public void setTransmitting(boolean state)
    {
        transmitting = state;
    }

    public String getTransmittingEventType() {
        return transmittingEventType;
    }
    public void setTransmittingEventType(String s)
    {
        transmittingEventType = s;
    }

    public boolean isChangesPdr() {
        return changesPdr;
    }
    public void setChangesPdr(boolean b){
        changesPdr = b;
    }

    public String getClearAnimationEventType() {
        return clearAnimationEventType;
    }
    public void setClearAnimationEventType(String s){
        clearAnimationEventType = s;
    }

    public boolean isNeedPdrRetry() {
        return needPdrRetry;
    }
    public void setNeedPdrRetry(boolean b)
    {
        needPdrRetry = b;
    }
}
