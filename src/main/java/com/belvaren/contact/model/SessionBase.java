/*
 * Gives subclasses a settable ConnectionMode, which stays null until setSession is called.
 */
package com.belvaren.contact.model;

import app.iridium.model.ConnectionMode;

public abstract class SessionBase {

    private ConnectionMode session;

    public ConnectionMode getSession() {
        return session;
    }

    public void setSession(ConnectionMode session) {
        this.session = session;
    }
}
