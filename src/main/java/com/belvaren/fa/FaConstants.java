/*
 * Holds shared constants: numeric codes, event type strings, local broadcast action and extra
 * names, a fragment tag, bundle names, and keys naming module and transmission state. All values
 * are plain literals, and each string here is distinct. Anything that looks them up matches on the
 * value, so a changed value no longer finds data or broadcasts that use the old one.
 */
package com.belvaren.fa;

public class FaConstants {

    public static final int CODE_140 = 140;
    public static final int CODE_141 = 141;
    public static final int CODE_142 = 142;
    public static final int CODE_143 = 143;

    /**
     * These four are the only types FaEvent.getTypeText maps to display text. T10 and T11 have no
     * mapping there, so getTypeText returns null for them.
     */
    public static final String TYPE_T0 = "T0";   // port out
    public static final String TYPE_T1 = "T1";   // start fishing
    public static final String TYPE_T2 = "T2";   // stop fishing
    public static final String TYPE_T3 = "T3";   // port in
    public static final String TYPE_T10 = "T10";
    public static final String TYPE_T11 = "T11";

    /**
     * Senders and receivers match on these action and extra strings. Changing one on a single side
     * means broadcasts are no longer delivered or their extras are no longer found.
     */
    public static final String ACTION_LOCAL_BROADCAST_MANAGER_FA = "local_broadcast_manager_fa";
    public static final String EXTRA_BUNDLE_FA = "local_broadcast_manager_fa_bundle";
    public static final String EXTRA_PAYLOAD_FA = "local_broadcast_manager_fa_payload";
    public static final String ACTION_UPDATE_UI_FA = "local_broadcast_manager_fa_update_ui";
    public static final String ACTION_MAKE_TOAST_FA = "local_broadcast_manager_fa_make_toast";
    public static final String ACTION_SERVICE_STARTED_FA = "local_broadcast_manager_fa_service_started";
    public static final String ACTION_THORIUM_STATUS_UPDATE_FA = "local_broadcast_manager_fa_thorium_status_update";
    public static final String EXTRA_THORIUM_STATUS_FA = "bundle_fa_thorium_status";
    public static final String EXTRA_EVENT_TYPE_CLEAR_ANIMATION_FA = "bundle_fa_event_type_clear_animation";
    public static final String ACTION_REQUEST_COMPLETED_FA = "local_broadcast_manager_fa_request_completed";

    public static final String KEY_FRAGMENT_TAG_THAILAND_AUTH = "thailand_authentication_fragment_tag";

    public static final String KEY_DTE_EVENT = "dte_event";
    public static final String KEY_GET_PDR_RATE = "get_pdr_rate";
    public static final String KEY_SET_PDR_RATE = "set_pdr_rate";

    public static final String BUNDLE_DTE = "dte_bundle";
    public static final String BUNDLE_OTHER= "other_bundle";
    public static final String BUNDLE_PDR = "pdr_bundle";

    public static final String KEY_VESSEL_TYPE = "settings_fa_vessel_type";

    /**
     * Keys for module state and for the event currently being transmitted. A value saved under one
     * of these keys can only be read back with the same string, so renaming a value here leaves
     * earlier entries unreachable.
     */
    public static final String KEY_MODULE_STATE = "fa_module_state";
    public static final String KEY_IS_EVENT_TRANSMITTING = "fa_is_event_transmitting";
    public static final String KEY_TRANSMITTING_EVENT_CLIENT_ID = "fa_transmitting_event_clientid";
    public static final String KEY_IS_EVENT_SENT_TO_CM = "fa_is_event_sent_to_cm";
    public static final String KEY_TRANSMITTING_EVENT_TYPE = "fa_transmitting_event_type";
    public static final String KEY_TRANSMITTING_EVENT_CHANGES_PDR = "fa_transmitting_event_changes_pdr";
    public static final String KEY_TRANSMITTING_EVENT_NEED_PDR_RETRY = "fa_transmitting_event_need_pdr_retry";
    public static final String KEY_TRANSMITTING_CLEAR_ANIMATION_EVENT_TYPE = "fa_transmitting_clear_animation_event_type";
    public static final String KEY_PDR_VALUE_ORIGINALLY_ON_BEACON = "fa_pdr_value_originally_on_beacon";
    public static final String KEY_THORIUM_STATUS = "thorium_status";
    public static final String KEY_SHUTDOWN_IF_NOTHING_TO_PROCESS = "bundle_fa_shutdown_if_nothing_to_process";

    public static final int VALUE_60 = 60;
    public static final int VALUE_15 = 15;
}
