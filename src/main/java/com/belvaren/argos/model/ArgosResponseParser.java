package com.belvaren.argos.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.map.argos.util.ArgosSyncException;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the whole response in the constructor. Format: two header characters, then "$"-separated
 * blocks. The first block is "#"-separated status codes; each following block is
 * "transmitterId,lat|lon|ts|name|lat|...".
 */
public class ArgosResponseParser
{
    private static final String TAG = "ArgosResponseParser";
    private final Context context;
    private final String response;

    // 1 status code per status block
    private int[] statusCodes;
    private String parsedSummary;
    private ArrayList<ArgosLocation> locations;

    /***
     * Constructor from an Argos CSV response
     *
     * @param context   Application Context
     * @param response  raw response as sent by Argos server
     *
     * @throws ArgosSyncException if parsing the response results in a error or negative status code
     */
    public ArgosResponseParser(@NonNull Context context, String response) throws ArgosSyncException
    {
        this.context = context;
        this.response = response;
        parseResponse();
    }

    /**
     * Parse the messages status codes from an Argos response
     *
     * @param responseStatusBlock A CSV block containing status codes, separated by # if multiples are present
     *
     * @throws ArgosSyncException if an error is received, either unparsable or not a 200 status
     */
    private void parseStatusCodes(String responseStatusBlock) throws ArgosSyncException
    {
        // Every status must be digits only and exactly 200. The first other value throws, leaving
        // statusCodes partly filled. Example: "200#200" passes.
        final String[] statusBlocks = responseStatusBlock.split("#");
        this.statusCodes = new int[statusBlocks.length];

        for (int i = 0; i < statusBlocks.length; i++)
        {
            // A sign, decimal point or empty block fails here. Digit strings too large for an int
            // pass here, and Integer.valueOf then throws NumberFormatException, which
            // parseResponse translates.
            if(!StringUtils.isNumeric(statusBlocks[i]))
                throw new ArgosSyncException(context.getString(R.string.argos_sync_error_message_bad_locations_response_cannot_read_status) + statusBlocks[i]);
            
            // Parse the status code
            this.statusCodes[i] = Integer.valueOf(statusBlocks[i]);

            // If there is an error, forward it
            if (this.statusCodes[i] != 200)
            {
                throw new ArgosSyncException(context.getString(R.string.argos_sync_error_message_bad_locations_response_received_status) + this.statusCodes[i]);
            }
        }
    }

    /**
     * Parse the whole response received from the server, exploding it in blocks sent over the single network hit
     *
     * @throws ArgosSyncException if an exception occurs parsing this
     */
    private void parseResponse() throws ArgosSyncException
    {
        // Remove the two-character header
        String simplerData = this.response.substring(2);

        // Extract all $-separated blocks
        final String[] lines = simplerData.split("\\$");
        // Grows to entries like "T1|3;T2|0;", counted after duplicates are dropped.
        this.parsedSummary = "";
        this.locations = new ArrayList<>();

        // The first block holds the status codes, the following ones the data
        if (lines.length > 0)
        {
            try
            {
                parseStatusCodes(lines[0]);

                // Then the data block
                if (this.statusCodes.length > 0)
                {
                    // A block without a comma-separated payload is skipped without error.
                    for (int i = 1; i < lines.length; i++)
                    {
                        // Tokenize the line with " , "
                        String[] tokens = lines[i].split(",");

                        // Must have at least two tokens, otherwise bad data
                        if (tokens.length > 1)
                        {
                            // Find the transmitter associated with this name
                            String transmitterId = tokens[0];
                            // An unknown transmitter aborts the whole parse, so no locations from
                            // earlier blocks reach the caller.
                            ArgosTransmitter currentTransmitter = ArgosProviderDao.getTransmitterByTransmitterId(this.context, transmitterId);
                            if (currentTransmitter == null)
                            {
                                AppLogger.error(TAG, "Cannot find corresponding transmitter:" + transmitterId);

                                throw new ArgosSyncException(context.getString(R.string.argos_sync_error_message_cannot_find_corresponding_transmitter));
                            }

                            // Handle the payload and get the number of locations found there
                            ArrayList<ArgosLocation> foundLocations = parseLocations(tokens, currentTransmitter);
                            this.parsedSummary += currentTransmitter.getTransmitterId() + "|" + foundLocations.size() + ";";
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // Only the status overflow reaches this catch; parseLocations translates its own
                // number errors.
                AppLogger.error(TAG, "Error while parsing Argos response CSV data: " + e.toString());

                // Translate this to our known exceptions
                throw new ArgosSyncException(context.getString(R.string.argos_sync_error_message_error_while_parsing_argos_location_csv_data));
            }
        }
    }

    public String getSummary()
    {
        return this.parsedSummary;
    }

    public int[] getStatusCodes()
    {
        return this.statusCodes;
    }

    private ArrayList<ArgosLocation> parseLocations(String[] tokens, ArgosTransmitter currentTransmitter) throws ArgosSyncException
    {
        // Tokens are read in groups of four. A trailing group of one to three tokens adds no
        // location.
        ArrayList<ArgosLocation> newLocations = new ArrayList<>();

        // TOKENS[1] is to be tokenized with "|" : LAT|LONG|POSIXTS|NAME|LAT|LONG|...
        final String[] currentTokens = tokens[1].split("\\|");

        // 3 out of 4 tokens are simple values ; the 4th completes the location
        double latitude = 0;
        double longitude = 0;
        Date timestamp = null;
        String transmitterName;
        int loopIndex = 0;

        try
        {
            // Tokenize the message tokens 4 by 4
            for (String token : currentTokens)
            {
                // Compute latitude
                if (loopIndex == 0)
                {
                    latitude = Double.valueOf(token);
                    loopIndex++;
                }
                // Compute longitude
                else if (loopIndex == 1)
                {
                    longitude = Double.valueOf(token);
                    loopIndex++;
                }
                // Compute time timestamp
                else if (loopIndex == 2)
                {
                    // The token is passed as milliseconds to Date.
                    timestamp = new Date(Long.valueOf(token));
                    loopIndex++;
                }
                // Extract the Argos status code
                else
                {
                    transmitterName = token;

                    // Adds the location, unless an equal one is already present
                    ArgosLocation location = new ArgosLocation(-1, currentTransmitter.getId(), timestamp, latitude, longitude, transmitterName, new Date());
                    // Duplicates, judged by timestamp, are dropped only within this block. The
                    // same instant in two blocks is kept twice.
                    if (!newLocations.contains(location))
                        newLocations.add(location);

                    loopIndex = 0;
                }
            }
        }
        catch (NumberFormatException e)
        {
            AppLogger.error(TAG, "Error while parsing Argos location CSV data: " + e.toString());

            // Extract and forward
            throw new ArgosSyncException(context.getString(R.string.argos_sync_error_message_error_while_parsing_argos_location_csv_data));
        }

        // Added only after the whole block parsed, so a number error leaves locations unchanged
        // for this block.
        locations.addAll(newLocations);

        return newLocations;
    }

    public ArrayList<ArgosLocation> getLocations()
    {
        return this.locations;
    }
}
