/*
 * Holds a snapshot of service operating values (runtime, the irdPower, irdNetworkWorking and
 * regulatorPowered flags, RSSI in bars, last report time and programmed report period) and moves
 * it through an Android Parcel. Values are fixed at construction and only read back through
 * getters. writeToParcel writes a version marker, the runtime, the three flags packed into one
 * boolean array, then the remaining fields. The private Parcel constructor, used by CREATOR,
 * checks the marker and reads the fields in that same order.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

 /**
  * This class gives some information about operating status of the Iridium Service.
  */
public class IrdSvcOperatingStatus implements Parcelable
{
	/**
	 * Compared for exact equality when reading, so both sides must agree on it.
	 */
	private final static int PARCEL_VERSION = 294123;  // class version marker checked when reading from a parcel

	public IrdSvcOperatingStatus(long runtime, byte irdRssi,
		long lastReportTime, boolean irdPower, boolean irdNetworkWorking,
		boolean regulatorPowered, int programmedPeriodicReportPeriod) {
	super();
	this.runtime = runtime;
	this.irdRssi = irdRssi;
	this.lastReportTime = lastReportTime;
	this.irdPower = irdPower;
	this.irdNetworkWorking = irdNetworkWorking;
	this.regulatorPowered = regulatorPowered;
	this.programmedPeriodicReportPeriod = programmedPeriodicReportPeriod;
    }
	
	/**
	 * Starts every number at zero and every flag at false.
	 */
	public IrdSvcOperatingStatus() {
	super();
	this.runtime = 0L;
	this.irdRssi = 0;
	this.lastReportTime = 0L;
	this.programmedPeriodicReportPeriod = 0;
	this.irdPower = false;
	this.irdNetworkWorking = false;
	this.regulatorPowered = false;
    }

	public int getProgrammedPeriodicReportPeriod() {
		return programmedPeriodicReportPeriod;
	}

	public byte getIrdRssi() {
		return irdRssi;
	}

	public long getLastReportTime() {
		return lastReportTime;
	}

	public boolean isRegulatorPowered() {
		return regulatorPowered;
	}

	public long getRuntime() {
		return runtime;
	}

	public boolean isIrdPower() {
		return irdPower;
	}

	public boolean isIrdNetworkWorking() {
		return irdNetworkWorking;
	}

	@Override
        public int describeContents() {

                return 0;
        }

        @Override
        public void writeToParcel(Parcel p, int flags) {
       
         	// Flags are packed at fixed indexes (0 irdPower, 1 irdNetworkWorking, 2
         	// regulatorPowered), and the Parcel constructor unpacks the same indexes.
         	boolean booleanTab[] = new boolean[3];
         	booleanTab[0] = this.irdPower;
         	booleanTab[1] = this.irdNetworkWorking;
         	booleanTab[2] = this.regulatorPowered;
 
    	// Write order (marker, runtime, flags, rssi, lastReportTime, period) must match the read
    	// order in the Parcel constructor.
    	p.writeInt(PARCEL_VERSION);       
        p.writeLong(runtime);
        p.writeBooleanArray(booleanTab);
        p.writeByte(irdRssi);
        p.writeLong(lastReportTime);
        p.writeInt(programmedPeriodicReportPeriod);
    	
        }

    @Override
    public String toString() {

    // irdRssi is printed with a bars suffix; a value of 3 gives irdRSSI=3 bars.
    String str = "Runtime=" + this.runtime + ", irdPower=" + this.irdPower + ", irdNW=" 
    		      + this.irdNetworkWorking + ", irdRSSI=" + this.irdRssi + " bars" + System.lineSeparator();
    str += "regulatorPowered=" + this.regulatorPowered + ", programmedPeriodicReportPeriod="
    		+ this.programmedPeriodicReportPeriod;

	return str;
	}
       	
        /**
         * Reads into locals and assigns the fields only at the end; a version mismatch throws
         * before any field is read.
         */
        private IrdSvcOperatingStatus(Parcel p) {
        	
        long rTime;
        byte rssi;
        long lastTime;
        boolean iPower;
        boolean iNetworkWorking;
        boolean regPower;
        int progPeriodReportPeriod;
     	boolean booleanTab[] = new boolean[3];

     	int serializedClassVersion = p.readInt();
    	if (serializedClassVersion != PARCEL_VERSION )
    	{
    		throw new APIUsageException("" + IrdSvcOperatingStatus.class.getName() + " incompatible class version used between client and service");

    	}
        
        rTime = p.readLong();
        // The array must have length 3 to match the array writeToParcel wrote.
        p.readBooleanArray(booleanTab);
        rssi = p.readByte();
        lastTime = p.readLong();
        progPeriodReportPeriod = p.readInt();
        iPower = booleanTab[0];
        iNetworkWorking = booleanTab[1];
        regPower = booleanTab[2];
        this.runtime = rTime;
        this.irdRssi = rssi;
        this.lastReportTime = lastTime;
        this.irdPower = iPower;
        this.irdNetworkWorking = iNetworkWorking;
        this.regulatorPowered = regPower;
        this.programmedPeriodicReportPeriod = progPeriodReportPeriod;
        }


		//  Parcelable.Creator
        
        public static final Parcelable.Creator<IrdSvcOperatingStatus> CREATOR = new Parcelable.Creator<IrdSvcOperatingStatus>()
        {

        // Delegates to the private constructor, which does the version check.
        @Override
        public IrdSvcOperatingStatus createFromParcel(Parcel source)
        {
        	return new IrdSvcOperatingStatus(source);
        }

        @Override
        public IrdSvcOperatingStatus[] newArray(int size)
        {
            return new IrdSvcOperatingStatus[size];
        }
        };
        
       
        private boolean irdPower;
        private boolean irdNetworkWorking;
        private byte irdRssi;  // bars
        private long lastReportTime;
        private boolean regulatorPowered;
        private long runtime;
        private int programmedPeriodicReportPeriod;

}
