/*
 * Carries a list of downloaded alert status records through an Android Parcel between client and
 * service. writeToParcel writes a version marker, a record count taken from the list size, then
 * five fields per record. The private Parcel constructor, reached through CREATOR, calls
 * readFromParcel, which checks the marker and rebuilds the list in the same field order.
 * numberOfAlerts is stored apart from the list and is set to the list size only when the object is
 * written.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Vector;

public class AlertDownloadInfo implements Parcelable
{
	/**
	 * Plain mutable record for one alert; its fields are public and unchecked, and readFromParcel
	 * creates one per entry.
	 */
	public static class OneDownloadedAlertStatus
	{
		public long receiveTime;
		public SvcParcelableUUID messageHashCode;
		public short messageSize;
		public int originTmt;
		public int readAndAckToDo ;  //  0: unread, otherwise read

	}
	

	/**
	 * Written first and compared for exact equality on read, so both sides must hold the same
	 * value or every parcel is rejected.
	 */
	private final static int PARCEL_VERSION = 46396;  // class version marker checked when reading from a parcel


    /**
     * A value set here is replaced by the list size on the next writeToParcel, so on its own it
     * never reaches the parcel.
     */
    public void setNumberOfAlerts(int numberOfAlerts) {
		this.numberOfAlerts = numberOfAlerts;
	}

	public int getNumberOfAlerts() {
		return this.numberOfAlerts;
	}
	

	public AlertDownloadInfo() {
		super();
		numberOfAlerts = 0;
		alertStatuses =  new Vector<OneDownloadedAlertStatus>();
	}

	public void addAlertStatus(OneDownloadedAlertStatus oneAlertStatus) {
		this.alertStatuses.add(oneAlertStatus);
		}

	/**
	 * Keeps the given list itself; a null list is written as zero records and shown as zero by
	 * toString, but addAlertStatus needs a non-null list.
	 */
	public void setAlertStatuses(List<OneDownloadedAlertStatus> alertStatuses) {
		this.alertStatuses = alertStatuses;
	}

	public List<OneDownloadedAlertStatus> getAlertStatuses() {
		return alertStatuses;
	}

	/**
	  * Methods implementing Parcelable interface
	*/
	@Override
	public int describeContents() {
		return 0;
	}

	private AlertDownloadInfo(Parcel p) {
		readFromParcel(p);

	}
	public void readFromParcel(Parcel p) {

		// The list is replaced before the version check, so earlier records are dropped even when
		// the check throws.
		alertStatuses =  new Vector<OneDownloadedAlertStatus>();
		int serializedClassVersion = p.readInt();
		if (serializedClassVersion != PARCEL_VERSION )
		{
			throw new APIUsageException("" + AlertDownloadInfo.class.getName() + " incompatible class version used between client and service");

		}
		
		// The count read here bounds the loop: 3 reads three records, while zero or a negative
		// value reads none and is kept as is.
		this.numberOfAlerts = p.readInt();
		if (this.numberOfAlerts != 0)
		{
			for (int i = 0; i < this.numberOfAlerts; i++)
			{
				OneDownloadedAlertStatus oneAlertStatus = new OneDownloadedAlertStatus();
			// Reads must follow the write order exactly (receiveTime, originTmt, messageHashCode,
			// messageSize, readAndAckToDo); swapping two on one side shifts every later value.
			oneAlertStatus.receiveTime = p.readLong();
			oneAlertStatus.originTmt = p.readInt();
			oneAlertStatus.messageHashCode = p.readParcelable(SvcParcelableUUID.class.getClassLoader());
			// messageSize is sent as an int and cast back, so a short such as -5 returns as -5.
			oneAlertStatus.messageSize = (short) p.readInt();
			oneAlertStatus.readAndAckToDo = p.readInt();
			this.alertStatuses.add(oneAlertStatus);
			}
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(PARCEL_VERSION);
		
		if (this.alertStatuses != null)
		{
			// Taking the count from the list keeps the written count equal to the number of
			// records that follow it.
			this.numberOfAlerts = this.alertStatuses.size();
		}
		else
			this.numberOfAlerts = 0;

		out.writeInt(this.numberOfAlerts);
		if (this.numberOfAlerts != 0)
		{
			for (int i = 0; i < this.alertStatuses.size(); i ++)
			{
			OneDownloadedAlertStatus oneAlertStatus = this.alertStatuses.get(i);
			out.writeLong(oneAlertStatus.receiveTime);
			out.writeInt(oneAlertStatus.originTmt);
			out.writeParcelable(oneAlertStatus.messageHashCode, flags);
			out.writeInt(oneAlertStatus.messageSize);
			out.writeInt(oneAlertStatus.readAndAckToDo);
			}
		}
	}	

		

	public static final Parcelable.Creator<AlertDownloadInfo> CREATOR =
			new Parcelable.Creator<AlertDownloadInfo>() {
		public AlertDownloadInfo createFromParcel(Parcel in) {
			return new AlertDownloadInfo(in);
		}


		public AlertDownloadInfo[] newArray(int size) {
			return new AlertDownloadInfo[size];
		}
	};
	private List<OneDownloadedAlertStatus> alertStatuses;

	private int numberOfAlerts;

    

@Override
    public String toString() {
    int alertCount = (this.alertStatuses != null) ? this.alertStatuses.size() : 0;
    String str = "Number of alerts: " + alertCount + System.lineSeparator();
    OneDownloadedAlertStatus oneAlertStatus;

    for (int i = 0; i < alertCount; i++)
	{
	oneAlertStatus = this.alertStatuses.get(i);
    // A readAndAckToDo of 0 prints as Unread; any other value, such as 2, prints as Done read.
    if (oneAlertStatus.readAndAckToDo == 0)
	   str += "Unread Alert #" + (i+1) + " info:" + System.lineSeparator();
    else
	 str +=	"Done read Alert #" + (i+1) + " info:" + System.lineSeparator();
	
	str += "   receiveTime:" + oneAlertStatus.receiveTime + System.lineSeparator();
	str += "   originTMT:" + oneAlertStatus.originTmt + System.lineSeparator();
    // Each record needs a non-null messageHashCode here, since getUuid is called on it.
    str += "   msgHashCode:" + oneAlertStatus.messageHashCode.getUuid().toString() + System.lineSeparator();
    str += "   messageSize:" + oneAlertStatus.messageSize + System.lineSeparator();
    str += "   alertReadAndAckToDo:" + oneAlertStatus.readAndAckToDo + System.lineSeparator();
	}

	return str;
	}
}
