package cls.thoriumx.IridiumServiceAPI;

/**
 * Intent action names and extra keys for the service's broadcast events. Actions are matched as
 * exact strings, so changing a value here means senders and receivers must both pick up the new
 * string.
 */
public class BroadcastEventsActions 
    {
    	public static final String MODEM_TURNED_ON_INDICATION_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_MODEM_TURNED_ON_INDICATION_BEVENT";
    	public static final String SERVICE_STARTED_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT"; 
    	public static final String INITIAL_CLIENT_UUID_KEY = "initialClientUUID";
    	
    	// Broadcast intent for new user message download
    	public static final String NEW_USER_MESSAGE_DOWNLOADED_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_USER_MESSAGE_BEVENT"; 
    	public static final String MESSAGE_UID_KEY = "messageUIDKey";
    	
    	// Broadcast intent for new alert download
    	public static final String NEW_ALERT_DOWNLOADED_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_ALERT_BEVENT";
    	public static final String ALERT_UID_KEY = "alertUIDKey";
    	
    	
    	// Broadcast intent for acknowledged and deleted alert
    	public static final String ALERT_ACKED_AND_DELETED_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_ACKED_AND_DELETED_ALERT_BEVENT";
    	/**
    	 * Same string as ALERT_UID_KEY, so both events carry the alert identifier under one extra
    	 * name.
    	 */
    	public static final String ALERT_ACKED_AND_DELETED_ALERT_UID_KEY = "alertUIDKey";
    	
    	
    	// Broadcast intent for a sent user message
    	public static final String USER_MESSAGE_SENT_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_SENT_BEVENT"; 
    	/**
    	 * Several keys below share the value "clientIDKey", and several share "messageUIDKey".
    	 * Editing one constant changes only the events that use that constant.
    	 */
    	public static final String CLIENT_ID_KEY = "clientIDKey";
    	public static final String SENT_MESSAGE_UID_KEY = "messageUIDKey";
    	
    	// Broadcast intent for a new GPS fix
    	public static final String GPS_FIX_REQUEST_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_NEW_GPS_FIX_REQUEST_BEVENT";
    	public static final String GPS_FIX_REQUEST_CLIENT_ID_KEY = "clientIDKey";
    	public static final String LOCATION_REQUEST_TIMED_OUT_KEY = "isLocationRequestTimedout";
    	public static final String LOCATION_DATA_KEY = "locationDataKey";
    	
    	// Broadcast intent for a user message that failed to be sent
    	public static final String MESSAGE_FAILED_TO_SEND_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_FAILED_TO_SEND_BEVENT"; 
    	public static final String FAILED_SEND_CLIENT_ID_KEY = "clientIDKey";
    	public static final String FAILED_SEND_MESSAGE_UID_KEY = "messageUIDKey";
    	
    	// Broadcast intent for a user message being retried
    	public static final String MESSAGE_RETRY_TO_SEND_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_RETRY_TO_SEND_BEVENT"; 
    	public static final String RETRY_SEND_CLIENT_ID_KEY = "clientIDKey";
    	public static final String RETRY_SEND_MESSAGE_UID_KEY = "messageUIDKey";
    	public static final String TOTAL_TO_SEND_KEY = "totalToSendKey";
    	public static final String BEING_SENT_KEY = "beingSentKey";
    	
    	
    	// Broadcast intent for a timed out user message
    	public static final String MESSAGE_TIMED_OUT_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_TIMED_OUT_BEVENT"; 
    	public static final String TIMED_OUT_CLIENT_ID_KEY = "clientIDKey";
    	
    	// Broadcast intent for the ping sending status
    	public static final String PING_SENT_STATUS_EVENT = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_PING_SENT_STATUS_BEVENT"; 
    	public static final String SEND_STATUS_KEY = "sendStatus";

    	
    }
