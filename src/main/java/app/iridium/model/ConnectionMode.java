/*
 * Lists each ordering of up to three networks, pairing a code from 1 to 15 with an ordered array
 * of NetworkType values. fromString strips non-digits and passes the number to fromId, which masks
 * it and maps it back to a constant, or to null when nothing matches. getLabel joins the network
 * labels in the stored order.
 */
package app.iridium.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public enum ConnectionMode {
    SATELLITE(1, NetworkType.IRIDIUM),
    TCPIP(2, NetworkType.INTERNET),
    GPRS(3, NetworkType.CELLULAR),
    SATELLITE_TCPIP(4, NetworkType.IRIDIUM, NetworkType.INTERNET),
    SATELLITE_GPRS(5, NetworkType.IRIDIUM, NetworkType.CELLULAR),
    TCPIP_SATELLITE(6, NetworkType.INTERNET, NetworkType.IRIDIUM),
    TCPIP_GPRS(7, NetworkType.INTERNET, NetworkType.CELLULAR),
    GPRS_SATELLITE(8, NetworkType.CELLULAR, NetworkType.IRIDIUM),
    GPRS_TCPIP(9, NetworkType.CELLULAR, NetworkType.INTERNET),
    SATELLITE_TCPIP_GPRS(10, NetworkType.IRIDIUM, NetworkType.INTERNET, NetworkType.CELLULAR),
    SATELLITE_GPRS_TCPIP(11, NetworkType.IRIDIUM, NetworkType.CELLULAR, NetworkType.INTERNET),
    TCPIP_SATELLITE_GPRS(12, NetworkType.INTERNET, NetworkType.IRIDIUM, NetworkType.CELLULAR),
    TCPIP_GPRS_SATELLITE(13, NetworkType.INTERNET, NetworkType.CELLULAR, NetworkType.IRIDIUM),
    GPRS_SATELLITE_TCPIP(14, NetworkType.CELLULAR, NetworkType.IRIDIUM, NetworkType.INTERNET),
    GPRS_TCPIP_SATELLITE(15, NetworkType.CELLULAR, NetworkType.INTERNET, NetworkType.IRIDIUM);

    /**
     * fromId keeps only the low six bits, so 65 & 63 gives 1 and resolves to SATELLITE; a masked
     * value of 0 or above 15 resolves to null.
     */
    public static final int MASK = 63;
    /**
     * Held in the order given to the constructor, and getLabel prints them in that order.
     */
    private NetworkType[] networks;
    private int code;


    ConnectionMode(int code, NetworkType... types) {
        this.networks = types;
        this.code = code;
    }

    @Nullable
    public static ConnectionMode fromString(String oCode) {
        // Null or empty text yields null; non-digits are removed first, so "mode 12" becomes "12"
        // and maps to TCPIP_SATELLITE_GPRS.
        if(oCode != null && oCode.length() > 0) {
            String code = oCode.replaceAll("\\D+", "");

            if(code.length() > 0 && TextUtils.isDigitsOnly(code)) {
                // A digit run too long for an int throws NumberFormatException, which is turned
                // into null.
                try {
                    return fromId(Integer.valueOf(code).intValue());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }

    public String getLabel() {
        StringBuilder sb = new StringBuilder();
        NetworkType[] networkTypes = this.networks;
        int count = networkTypes.length;

        // Each label is followed by a space, so SATELLITE_TCPIP gives "Iridium Internet " with a
        // trailing space.
        for(int index = 0; index < count; ++index) {
            sb.append(networkTypes[index].getLabel());
            sb.append(" ");
        }

        return sb.toString();
    }

    public int getCode() {
        return this.code;
    }

    @Nullable
    public static ConnectionMode fromId(int code) {
        switch(code & MASK) {
            case 1:
                return SATELLITE;
            case 2:
                return TCPIP;
            case 3:
                return GPRS;
            case 4:
                return SATELLITE_TCPIP;
            case 5:
                return SATELLITE_GPRS;
            case 6:
                return TCPIP_SATELLITE;
            case 7:
                return TCPIP_GPRS;
            case 8:
                return GPRS_SATELLITE;
            case 9:
                return GPRS_TCPIP;
            case 10:
                return SATELLITE_TCPIP_GPRS;
            case 11:
                return SATELLITE_GPRS_TCPIP;
            case 12:
                return TCPIP_SATELLITE_GPRS;
            case 13:
                return TCPIP_GPRS_SATELLITE;
            case 14:
                return GPRS_SATELLITE_TCPIP;
            case 15:
                return GPRS_TCPIP_SATELLITE;
            default:
                return null;
        }
    }

    /**
     * Changes the code on the constant itself, which every holder of that constant sees; fromId
     * still maps by the fixed numbers in its switch.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public NetworkType[] getNetworks() {
        return this.networks;
    }

    public static String[] getOptionNames(boolean useGsm) {
        // Names come from the default enum toString, e.g. "SATELLITE"; the GPRS entry appears only
        // when useGsm is true.
        return useGsm?new String[]{SATELLITE.toString(), TCPIP.toString(), GPRS.toString()}:new String[]{SATELLITE.toString(), TCPIP.toString()};
    }
}
