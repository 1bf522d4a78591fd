/*
 * Wraps a java.util.UUID so it can cross a Parcel as a version tag followed by its two 64-bit
 * halves. readFromParcel rebuilds the UUID from those halves and rejects a different version.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SvcParcelableUUID  implements Parcelable
{
	
	private UUID uuid;
	
	private static final int parcelVersion = 0x01C9A8FB;
	
	public static final Parcelable.Creator<SvcParcelableUUID> CREATOR =
			new Parcelable.Creator<SvcParcelableUUID>() 
	{
		public SvcParcelableUUID createFromParcel(Parcel in) {
			return new SvcParcelableUUID(in);
		}

		public SvcParcelableUUID[] newArray(int size) {
			return new SvcParcelableUUID[size];
		}
	};

	public void readFromParcel(Parcel in) 
	{
		int incomingParcelVersion = in.readInt();
		if(incomingParcelVersion != parcelVersion)
		{
			throw new APIUsageException(SvcParcelableUUID.class.getName() +
					" incompatible class version used between client and service");
		}
		
		// The least significant half comes first because writeToParcel writes it first. The UUID
		// constructor takes the most significant half first, hence the swapped arguments.
		long leastSig = in.readLong();
		long mostSig = in.readLong();
		this.uuid = new UUID(mostSig,leastSig);
	}
	
	public String toString()
	{
		return uuid.toString();
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(parcelVersion);
		out.writeLong(uuid.getLeastSignificantBits());
		out.writeLong(uuid.getMostSignificantBits());
	}
	

	public SvcParcelableUUID(UUID uuid)
	{
		this.uuid = uuid;
	}
	
	public UUID getUuid() {
		return uuid;
	}
	
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	
	public SvcParcelableUUID()
	{
		uuid = new UUID(0,0);
	}
	
	private SvcParcelableUUID(Parcel in) {
		readFromParcel(in);
	}
	

}
