/*
 * Adds a text label and integer flags to the Vms contract.
 */
package app.iridium.model;

import cls.thoriumx.IridiumServiceAPI.Vms;

public interface PingInfo extends Vms {

    String getLabel();

    int getFlags();

}
