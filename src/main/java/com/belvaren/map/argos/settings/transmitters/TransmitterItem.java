package com.belvaren.map.argos.settings.transmitters;

import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.ArgosAccount;

/**
 * One list row. A null transmitter marks the header row for its account, and the adapter uses that
 * to pick the view type.
 */
public class TransmitterItem {
    private ArgosAccount      account;
    private ArgosTransmitter    transmitter;

    public TransmitterItem(ArgosAccount account, ArgosTransmitter transmitter) {
        this.account = account;
        this.transmitter = transmitter;
    }

    public ArgosAccount getAccount() {
        return account;
    }

    public ArgosTransmitter getTransmitter() {
        return transmitter;
    }
}
