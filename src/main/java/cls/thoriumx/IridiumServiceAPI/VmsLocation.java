/*
 * Holds one position fix in the shape of Vms and passes it through a Parcel. The Location
 * constructor turns an Android fix into text coordinates, a Date rebuilt from the fix time's UTC
 * calendar fields, and an integer heading and hdop. It also takes a satellite count from the fix
 * extras, using negative codes when the count is unavailable. The private Parcel constructor
 * checks the version and then reads the fields in the order writeToParcel writes them.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Structure of the device coordinates
 */
public class VmsLocation implements Parcelable, Vms
{
	
	private  String longitude;
	private  String latitude;
	private  Date date;
	private  float  speed;
	/**
	 * Fix time in milliseconds since the epoch, taken from Location.getTime, and date is derived
	 * from it.
	 */
	private long    time;
	private int     heading;
	private int     satellites;
	private int     hdop;
	
	private static final int parcelVersion = 0x23AFED68;


    public Date getDate()
    {
    	return date;
    }
    
    public int getHeading()
    {
    	return heading;               
    }

 
    public float getSpeed()
    {
    	return speed;
    }

    
    public String getLatitude()
    {
    	return latitude;
    }

    
    public String getLongitude()
    {
    	return longitude;
    }

    
    public int getHdop()
    {
    	return hdop;                     
    }

    public int getSatellites()
    {
    	return satellites;
    }
    
    public String toString()
    {
    	return latitude + ", " + longitude + ", " + date.toString() + ", sats=" + satellites + ", hdop=" + hdop + ", speed=" + speed + " kts, heading=" + heading +" °";
    }
    
    public long getTime()
    {
    	return time;
    }
    
    

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) 
	{
		
		out.writeInt(parcelVersion);
		out.writeString(longitude);
		out.writeString(latitude);
		out.writeSerializable(date);
		out.writeLong(time);
		out.writeFloat(speed);
		out.writeInt(heading);
		out.writeInt(satellites);
		out.writeInt(hdop);
	}
	
	public static final Parcelable.Creator<VmsLocation> CREATOR =
			new Parcelable.Creator<VmsLocation>() 
	{
		public VmsLocation createFromParcel(Parcel in) {
			return new VmsLocation(in);
		}
		
		public VmsLocation[] newArray(int size) {
			return new VmsLocation[size];
		}
	};
	
	public VmsLocation(Location loc)
    {
		Calendar c;

		time = loc.getTime();
		
		// String concatenation gives the double's decimal text, so 43.6 becomes "43.6".
		longitude = ""+loc.getLongitude();
		latitude = ""+loc.getLatitude();


        date = new Date();
        c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);

        int tDate = c.get(Calendar.DATE);
        int tHour = c.get(Calendar.HOUR_OF_DAY);
        int tMinutes = c.get(Calendar.MINUTE);
        int tMonth = c.get(Calendar.MONTH);
        int tSeconds = c.get(Calendar.SECOND);
        int tYear = c.get(Calendar.YEAR);
        
		// The day is set to 1 before the year and month, so a current day such as the 31st cannot
		// roll the date into the next month when the target month is shorter.
		date.setDate(1);
		// These setters interpret fields in the JVM's default time zone, so date shows the UTC
		// clock time as local time. With a UTC+3 default zone, 12:00 UTC is stored as 12:00 local.
		date.setYear(tYear - 1900);
		date.setMonth(tMonth);
		date.setDate(tDate);
		date.setHours(tHour);
		date.setMinutes(tMinutes);
		date.setSeconds(tSeconds);
        
		speed = loc.getSpeed();
		
        // The bearing in degrees is floored to a whole number, so 359.7 becomes 359.
        heading = (int) Math.floor(loc.getBearing());
        
        
        // Satellite codes: -1 when the fix has no time, -2 when it has no extras Bundle. Otherwise
        // the value is the extras' "satellites" entry, which Bundle.getInt returns as 0 if it is
        // absent.
        if(time != 0)
        {
        	try
        	{
        		satellites = loc.getExtras().getInt("satellites");        
        	}
        	catch (NullPointerException e)
        	{
        		satellites = -2;
        	}
        	
        }
        else
        {
        	satellites = -1;
        }
        
        // Accuracy is rounded up, so 4.2 becomes 5.
        hdop = (int) Math.ceil(loc.getAccuracy());
    }
	
	public VmsLocation()
	{
		longitude   = "";
		latitude    = "";
		date        = new Date(0);
		speed       = 0;
		time        = 0;
		heading     = 0;
		satellites  = 0;
		hdop        = 0;
		
	}

	/**
	 * Reads fields in writeToParcel's order after the version check, and the date arrives through
	 * Java serialization.
	 */
	private VmsLocation(Parcel in) {
		int incomingParcelVersion = in.readInt();
		if(incomingParcelVersion != parcelVersion)
		{
			throw new APIUsageException(VmsLocation.class.getName() +
					" incompatible class version used between client and service");
		}
		
		
		longitude   = in.readString();
		latitude    = in.readString();
		date        = (Date) in.readSerializable();
		time        = in.readLong();
		speed       = in.readFloat();
		heading     = in.readInt();
		satellites  = in.readInt();
		hdop        = in.readInt();
	}

}
