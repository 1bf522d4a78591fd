/*
 * Parses a comma-separated transmitter list response at construction time into a response code, a
 * message and, when the code is 200, one ArgosTransmitter per remaining field. totalLength adds up
 * the character lengths of the code, the message and each id; it does not count commas or the
 * first field.
 */
package com.belvaren.argos.model;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;

public class ArgosTransmitterList
{

    private static final String LOG_TAG = "ArgosTransmitterList";

    private final Context context;
    private String responseCode;
    private String message;
    private long totalLength;
    private List<ArgosTransmitter> transmitters;
    private final String response;

    public ArgosTransmitterList(@NonNull Context context, String response) throws ArgosSyncException
    {
        this.context = context;
        this.response = response;
        this.transmitters = new ArrayList<>();
        parseResponse();
    }

    private void parseTransmitters(String[] fields)
    {
        transmitters = new ArrayList<>();
        if(fields.length > 3)
        {
            for(int i = 3; i < fields.length; i++)
            {
                String field = fields[i];
                ArgosTransmitter t = new ArgosTransmitter();
                t.setTransmitterId(field);
                t.setDescription(field);
                // Each transmitter also uses its id as its description and is colored green.
                t.setColor(Color.GREEN);
                transmitters.add(t);
                totalLength += t.getTransmitterId().length();
            }
        }
    }

    private void parseResponse() throws ArgosSyncException
    {
        // For X,200,OK,111,22 this yields code 200, message OK, transmitters 111 and 22, and
        // totalLength 3+2+3+2 = 10. String.split drops trailing empty fields, so X,200,, has only
        // two fields and throws.
        String[] fields = response.split(",");
        totalLength = 0;
        if(fields.length < 3)
        {
            AppLogger.error(LOG_TAG, "Cannot process ARGOS transmitters list response. Not enough values:" + fields.length);
            throw new ArgosSyncException(
                    context.getString(R.string.argos_sync_error_message_bad_format_transmitters_response_not_enough_values) + ": " + fields.length);
        }
        responseCode = fields[1];
        totalLength += responseCode.length();
        message = fields[2];
        totalLength += message.length();

        // Any other code leaves the transmitter list empty, and totalLength then covers only the
        // code and the message.
        if(responseCode.equals("200"))
            parseTransmitters(fields);
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    public List<ArgosTransmitter> getTransmitters()
    {
        return transmitters;
    }

    public String getMessage()
    {
        return message;
    }

    public long getTotalLength()
    {
        return totalLength;
    }
}
