/*
 * Holds a registration record and writes it into a caller-supplied Bundle. The record has name,
 * address, email, app, Android and form package versions, a registration type and, optionally, the
 * previous app version and previous code. The type constants work as two bits: 1 marks a previous
 * app version, 2 a previous code, and 3 is both. toBundle adds keys only for the fields that are
 * set, and there is no method here that reads them back.
 */
package com.belvaren.payload;

import android.os.Bundle;

import app.iridium.model.ConnectionMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegistrationMessage extends BaseMessage
{
    public static final int REG_TYPE_0 = 0x0; // Original registration record
    public static final int REG_TYPE_1 = 0x1; // Previous app version included in the record
    public static final int REG_TYPE_2 = 0x2; // Previous registration code included in the record
    public static final int REG_TYPE_3 = 0x3; // Types 1 and 2 combined

    /**
     * Marks registrationType parameters. With SOURCE retention, it does not survive compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RegistrationTypeDef {}


    private String name;
    private String address;
    private String email;
    private String appVersion;
    private String androidVersion;
    private String formPackageVersion;
    /**
     * Stays 0 (REG_TYPE_0) under the no-argument constructor. toBundle skips it only when it
     * equals -1.
     */
    private int registrationType;
    private String previousAppVersion;
    private String previousCode;


    public RegistrationMessage()
    {
    }


    /**
     * Leaves previousAppVersion and previousCode null, so toBundle omits them whatever
     * registrationType says.
     */
    public RegistrationMessage(ConnectionMode connectionMode, String name, String address, String email, String appVersion, String androidVersion, String formPackageVersion, @RegistrationTypeDef int registrationType)
    {
        this.connectionMode = connectionMode;
        this.name = name;
        this.address = address;
        this.email = email;
        this.appVersion = appVersion;
        this.androidVersion = androidVersion;
        this.formPackageVersion = formPackageVersion;
        this.registrationType = registrationType;
    }

    /**
     * Nothing checks that the previous values match registrationType. Each one is written whenever
     * it is non-null.
     */
    public RegistrationMessage(ConnectionMode connectionMode, String name, String address, String email, String appVersion, String androidVersion, String formPackageVersion, @RegistrationTypeDef int registrationType, String previousAppVersion, String previousCode)
    {
        this.connectionMode = connectionMode;
        this.name = name;
        this.address = address;
        this.email = email;
        this.appVersion = appVersion;
        this.androidVersion = androidVersion;
        this.formPackageVersion = formPackageVersion;
        this.registrationType = registrationType;
        this.previousAppVersion = previousAppVersion;
        this.previousCode = previousCode;
    }


    public void setAddress(String address)
    {
        this.address = address;

    }

    public String getAddress()
    {
        return address;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

    /**
     * Adds to the given bundle instead of creating one, so keys that are already present and not
     * overwritten here remain. A null bundle is ignored.
     */
    public void toBundle(Bundle bundle)
    {
        if(bundle == null) return;

        if(name != null) bundle.putString("key_reg_name", name);
        if(address != null) bundle.putString("key_reg_addr", address);
        if(email != null) bundle.putString("key_reg_email", email);
        if(appVersion != null) bundle.putString("key_reg_app_version", appVersion);
        if(androidVersion != null) bundle.putString("key_reg_android_version", androidVersion);
        if(formPackageVersion != null) bundle.putString("key_reg_form_package_version", formPackageVersion);
        if(registrationType != -1) bundle.putInt("key_reg_registration_type", registrationType);

        if(previousAppVersion != null) bundle.putString("key_reg_app_previous_version", previousAppVersion);
        if(previousCode != null) bundle.putString("key_reg_previous_code", previousCode);

        // Uses the same channel-code key as the email and weather bundles.
        if(connectionMode != null)bundle.putInt("key_cm_channel_strategy_type", connectionMode.getCode());
    }
}
