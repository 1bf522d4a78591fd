/*
 * Read-only view of one position fix: time, heading, speed, text coordinates, hdop and satellites.
 */
package cls.thoriumx.IridiumServiceAPI;

import java.util.Date;

public interface Vms
{

	public Date 	getDate();
	public int 		getHeading();
	public float 	getSpeed();
	public String 	getLatitude();
	public String 	getLongitude();
	public int 	 	getHdop();
	public int 		getSatellites();
	public String 	toString();

}
