/*
 * Carries an email's recipients, sender, subject, body and timestamp, and converts them to and
 * from an Android Bundle under fixed string keys. toBundle writes only the fields that are set.
 * readFromBundle clears and refills the recipient lists and overwrites the other fields, so a
 * bundle from one can be read back by the other. Every constructor keeps the to and cc lists
 * non-null, and so do the list setters, which clear the current list on null instead of storing
 * null.
 */
package com.belvaren.payload;

import android.os.Bundle;

import app.iridium.model.ConnectionMode;

import java.util.ArrayList;

public class EmailMessage extends BaseMessage
{
    private ArrayList<String> to;
    private ArrayList<String> cc;
    private String from;
    private String subject;
    private String body;
    private long date;


    /**
     * Starts with empty recipient lists. The other fields stay null and date stays 0, so toBundle
     * writes only an empty to array.
     */
    public EmailMessage()
    {
        to = new ArrayList<String>();
        cc = new ArrayList<String>();
    }


    /**
     * Null lists become empty ones. Non-null lists are stored as given, so later addTo or addCc
     * calls also change the caller's list. date stays 0.
     */
    public EmailMessage(ArrayList<String> to, ArrayList<String> cc, String from, String subject, String body, ConnectionMode connectionMode)
    {
        if (to == null) { this.to = new ArrayList<String>(); } else { this.to = to; }
        if (cc == null) { this.cc = new ArrayList<String>(); } else { this.cc = cc; }
        this.from = from;
        this.subject = subject;
        this.body = body;
        this.connectionMode = connectionMode;
    }

    /**
     * The lists must exist before readFromBundle runs, because it clears them rather than creating
     * them. A null bundle leaves both lists empty and the other fields unset.
     */
    public EmailMessage(Bundle bundle)
    {
        to = new ArrayList<String>();
        cc = new ArrayList<String>();
        readFromBundle(bundle);

    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public ArrayList<String> getTo()
    {
        return to;
    }

    public void addTo(String to)
    {
        this.to.add(to);
    }

    public ArrayList<String> getCc()
    {
        return cc;
    }

    public void addCc(String cc)
    {
        this.cc.add(cc);
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();

        // The mode is stored as its integer code, under the same key the registration and weather
        // bundles use.
        if(connectionMode != null)bundle.putInt("key_cm_channel_strategy_type", connectionMode.getCode());

        String[] array;

        // The to array is written even when it is empty, unlike cc, which is left out when it has
        // no entries.
        array = to.toArray(new String[to.size()]);
        bundle.putStringArray("key_email_to", array);

        if(cc != null && cc.size() > 0)
        {
            // Only set if at least one cc
            array = cc.toArray(new String[cc.size()]);
            bundle.putStringArray("key_email_cc", array);
        }

        // A blank or whitespace-only sender is left out, so it reads back as null. A non-blank
        // sender is stored untrimmed.
        if(from != null && from.trim().length() > 0)bundle.putString("key_email_from", from);
        if(subject != null)bundle.putString("key_email_subject", subject);
        if(body != null)bundle.putString("key_email_body", body);
        // A date of 0 or less is left out, and reading it back then yields getLong's default of 0.
        if(date > 0) bundle.putLong("key_email_date", date);

        return bundle;

    }

    /**
     * Replaces to, cc, from, subject, body and date. connectionMode keeps its current value.
     */
    public void readFromBundle(Bundle bundle)
    {
        if(bundle == null)
        {
            return;
        }

        String[] array;

        array = bundle.getStringArray("key_email_to");

        // Clearing before refilling means a missing key leaves the list empty instead of keeping
        // the old addresses.
        to.clear();

        if(array != null && array.length > 0)
        {
            for (String address : array)
            {
                to.add(address);
            }
        }

        array = bundle.getStringArray("key_email_cc");

        cc.clear();

        if(array != null && array.length > 0)
        {
            for (String address : array)
            {
                cc.add(address);
            }
        }

        from = bundle.getString("key_email_from");
        subject = bundle.getString("key_email_subject");
        body = bundle.getString("key_email_body");
        // Absent keys give null for the strings and 0 for the date.
        date = bundle.getLong("key_email_date");


    }
    /**
     * A null argument empties the current list in place. A non-null one replaces the reference, so
     * the list is then shared with the caller.
     */
    public void setTo(ArrayList<String> to)
    {
        if(to == null)
        {
            this.to.clear();
        } else
        {
            this.to = to;
        }
    }

    /**
     * Same null handling and sharing as setTo.
     */
    public void setCc(ArrayList<String> cc)
    {
        if(cc == null)
        {
            this.cc.clear();
        } else
        {
            this.cc = cc;
        }
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public void setToFromCsv(String addressesString)
    {
        // String will be separated by commas
        to.clear();

        if(addressesString != null && addressesString.trim().length() > 0)
        {
            String[] addresses = addressesString.split(",");

            for(String address:addresses)
            {
                this.to.add(address);
            }
        }
    }

    /**
     * Same parsing as setToFromCsv, applied to cc.
     */
    public void setCcFromCsv(String addressesString)
    {
        // String will be separated by commas
        cc.clear();

        if(addressesString != null && addressesString.trim().length() > 0)
        {
            String[] addresses = addressesString.split(",");

            for(String address:addresses)
            {
                this.cc.add(address);
            }
        }
    }

}
