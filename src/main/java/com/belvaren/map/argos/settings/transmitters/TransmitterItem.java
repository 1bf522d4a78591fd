/*
 * One row of the transmitter list: an account paired with one of its transmitters, or with a null
 * transmitter to mark that account's header row.
 */
package com.belvaren.map.argos.settings.transmitters;

import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.TransmitterRef;

public class TransmitterItem {
    private TransmitterRef      account;
    private ArgosTransmitter    transmitter;

    public TransmitterItem(TransmitterRef account, ArgosTransmitter transmitter) {
        this.account = account;
        this.transmitter = transmitter;
    }

    public TransmitterRef getAccount() {
        return account;
    }

    public ArgosTransmitter getTransmitter() {
        return transmitter;
    }
}
