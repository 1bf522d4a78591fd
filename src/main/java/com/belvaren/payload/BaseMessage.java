/*
 * Holds the connection mode that the email, registration and weather messages each write into
 * their bundles as a channel code when it is set.
 */
package com.belvaren.payload;

import app.iridium.model.ConnectionMode;

public abstract class BaseMessage
{
    protected ConnectionMode connectionMode;


    public ConnectionMode getConnectionMode()
    {
        return connectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode)
    {
        this.connectionMode = connectionMode;
    }
}
