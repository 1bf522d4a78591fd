/*
 * Orders transmitter items by account name with String.compareTo, so the order is case-sensitive
 * and the items of one account end up together for header insertion.
 */
package com.belvaren.map.argos.settings.transmitters;

import java.util.Comparator;

class TransmitterComparator implements Comparator<TransmitterItem> {
    final ArgosManageTransmittersActivity activity;

    TransmitterComparator(ArgosManageTransmittersActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(TransmitterItem o1, TransmitterItem o2) {
        return o1.getAccount().getName().compareTo(o2.getAccount().getName());
    }
}
