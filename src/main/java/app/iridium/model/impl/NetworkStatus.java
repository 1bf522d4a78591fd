/*
 * Extracts a network state from a comma-separated status reply by reading the code at index 14; an
 * absent, non-numeric or unknown code leaves the status null.
 */
package app.iridium.model.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import app.iridium.model.StatusReply;

public class NetworkStatus implements StatusReply {

    private NetworkState status;

    public NetworkStatus(String reply) {
        status = parseStatus(reply);
    }

    public NetworkState getStatus() {
        return status;
    }

    public enum NetworkState {
        NOT_ACTIVATED("GPRS not activated", 0),
        NETWORK_NOT_AVAILABLE("Network not available", 1),
        NETWORK_AVAILABLE("Network available", 2);
        private String description;
        private int code;

        NetworkState(String s, int i) {
            description = s;
            code = i;
        }

        public String getDescription() {
            return description;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static NetworkState fromCode(int code) {
            // Codes outside 0 to 2 map to null rather than throwing.
            switch (code) {
                case 0:
                    return NOT_ACTIVATED;
                case 1:
                    return NETWORK_NOT_AVAILABLE;
                case 2:
                    return NETWORK_AVAILABLE;
                default:
                    return null;
            }
        }
    }

    @Nullable
    private NetworkState parseStatus(@NonNull String reply) {
        String[] replySplit = reply.split(",");
        // Fewer than 15 fields means there is no code; a fifteenth field of '2' gives
        // NETWORK_AVAILABLE.
        if (replySplit.length > 14) {
            String gprsStatus = replySplit[14];
            // isNumeric accepts only digits, so '-1' or an empty field returns null, while a digit
            // string past the int range makes Integer.valueOf throw NumberFormatException.
            if (StringUtils.isNumeric(gprsStatus))
                return NetworkState.fromCode(Integer.valueOf(gprsStatus));
        }
        return null;
    }
}
