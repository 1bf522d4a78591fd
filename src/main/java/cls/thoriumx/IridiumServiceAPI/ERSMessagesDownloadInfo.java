/*
 * Carries a list of downloaded message status records through an Android Parcel between client and
 * service. writeToParcel writes a version marker, a count taken from the list size, then seven
 * fields per record, the last an MtMessageType written as a nested Parcelable. readFromParcel,
 * called by the private constructor that CREATOR uses, checks the marker and reads the same fields
 * back in the same order. numberOfMessages is stored apart from the list and is set to the list
 * size only on write.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Vector;

public class ERSMessagesDownloadInfo implements Parcelable
{
	/**
	 * Plain mutable record for one message; one instance is created per entry when a parcel is
	 * read.
	 */
	public static class OneDownloadedMessageStatus
	{
		public long completedMessageTime;
		public SvcParcelableUUID messageHashCode;
		public short completedMessageLength;
		public int acknowledgeToBeDone;
		public int acknowledgeDone;
		public int readStatus;  // 1: read, otherwise unread
		public MtMessageType messageType;

	}
	

	/**
	 * Compared for exact equality on read; a different value on either side makes every parcel
	 * from the other side throw.
	 */
	private final static int PARCEL_VERSION = 29643;  // class version marker checked when reading from a parcel


    /**
     * A value set here is overwritten by the list size on the next writeToParcel.
     */
    public void setNumberOfMessages(int numberOfMessages) {
		this.numberOfMessages = numberOfMessages;
	}

	public int getNumberOfMessages() {
		return this.numberOfMessages;
	}
	

	public ERSMessagesDownloadInfo() {
		super();
		numberOfMessages = 0;
		messageStatuses =  new Vector<OneDownloadedMessageStatus>();
	}

	public void addMessageStatus(OneDownloadedMessageStatus oneMessageStatus) {
		this.messageStatuses.add(oneMessageStatus);
		}

	/**
	 * Keeps the given list itself; a null list is written as zero records, but addMessageStatus
	 * then needs a non-null list.
	 */
	public void setMessageStatuses(List<OneDownloadedMessageStatus> messageStatuses) {
		this.messageStatuses = messageStatuses;
	}

	public List<OneDownloadedMessageStatus> getMessageStatuses() {
		return messageStatuses;
	}

	/**
	  * Methods implementing Parcelable interface
	*/
	@Override
	public int describeContents() {
		return 0;
	}

	private ERSMessagesDownloadInfo(Parcel p) {
		readFromParcel(p);

	}
	public void readFromParcel(Parcel p) {

		// The list is reset before the version check, so old records are gone even if the check
		// throws.
		messageStatuses =  new Vector<OneDownloadedMessageStatus>();
		int serializedClassVersion = p.readInt();
		if (serializedClassVersion != PARCEL_VERSION )
		{
			throw new APIUsageException("" + ERSMessagesDownloadInfo.class.getName() + " incompatible class version used between client and service");

		}
		
		// The count bounds the loop; zero or a negative value reads no records and is kept as
		// read.
		this.numberOfMessages = p.readInt();
		if (this.numberOfMessages != 0)
		{
			for (int i = 0; i < this.numberOfMessages; i++)
			{
				OneDownloadedMessageStatus oneMessageStatus = new OneDownloadedMessageStatus();
			// Field order must match writeToParcel exactly, since one misplaced read shifts every
			// later value, including the nested enum.
			oneMessageStatus.completedMessageTime = p.readLong();
			oneMessageStatus.messageHashCode = p.readParcelable(SvcParcelableUUID.class.getClassLoader());
			// completedMessageLength travels as an int and is cast back to short, so a value such
			// as 1200 returns unchanged.
			oneMessageStatus.completedMessageLength = (short) p.readInt();
			oneMessageStatus.acknowledgeToBeDone = p.readInt();
			oneMessageStatus.acknowledgeDone = p.readInt();
			oneMessageStatus.readStatus = p.readInt();
			// readParcelable hands off to MtMessageType.CREATOR, which checks that enum's own
			// version marker before mapping the ordinal back.
			oneMessageStatus.messageType = p.readParcelable(MtMessageType.class.getClassLoader());
			this.messageStatuses.add(oneMessageStatus);
			}
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(PARCEL_VERSION);
		if (this.messageStatuses != null)
		{
			// Taking the count from the list keeps the written count equal to the records that
			// follow.
			this.numberOfMessages = this.messageStatuses.size();
		}
		else
			this.numberOfMessages = 0;
		
		out.writeInt(this.numberOfMessages);
		if (this.numberOfMessages != 0)
		{
			for (int i = 0; i < this.messageStatuses.size(); i ++)
			{
			OneDownloadedMessageStatus oneMessageStatus = this.messageStatuses.get(i);
			out.writeLong(oneMessageStatus.completedMessageTime);
			out.writeParcelable(oneMessageStatus.messageHashCode, flags);
			out.writeInt(oneMessageStatus.completedMessageLength);
			out.writeInt(oneMessageStatus.acknowledgeToBeDone);
			out.writeInt(oneMessageStatus.acknowledgeDone);
			out.writeInt(oneMessageStatus.readStatus);
			// Writes the enum's own marker and ordinal inside this parcel, in the place where
			// readFromParcel expects them.
			out.writeParcelable(oneMessageStatus.messageType, flags);
			}
		}
	}	

		

	public static final Parcelable.Creator<ERSMessagesDownloadInfo> CREATOR =
			new Parcelable.Creator<ERSMessagesDownloadInfo>() {
		public ERSMessagesDownloadInfo createFromParcel(Parcel in) {
			return new ERSMessagesDownloadInfo(in);
		}


		public ERSMessagesDownloadInfo[] newArray(int size) {
			return new ERSMessagesDownloadInfo[size];
		}
	};
	private List<OneDownloadedMessageStatus> messageStatuses;

	private int numberOfMessages;

    

@Override
    public String toString() {
    int messageCount = (this.messageStatuses != null) ? this.messageStatuses.size() : 0;
    String str = "Number of messages: " + messageCount + System.lineSeparator();
    OneDownloadedMessageStatus oneMessageStatus;

    for (int i = 0; i < messageCount; i++)
	{
	oneMessageStatus = this.messageStatuses.get(i);
    // Only a readStatus of exactly 1 prints as Read; 0 or any other value prints as Unread.
    if (oneMessageStatus.readStatus == 1)
	   str += "Read Message #" + (i + 1) + " info:" + System.lineSeparator();
    else
	 str +=	"Unread Message #" + (i + 1) + " info:" + System.lineSeparator();
	
	// messageType and messageHashCode must be non-null here, since name() and getUuid() are called
	// on them.
	str += "   messageType:" + oneMessageStatus.messageType.name() + System.lineSeparator();
	str += "   completedMessageTime:" + oneMessageStatus.completedMessageTime + System.lineSeparator();
    str += "   msgHashCode:" + oneMessageStatus.messageHashCode.getUuid().toString() + System.lineSeparator();
    str += "   completedMessageLength:" + oneMessageStatus.completedMessageLength + System.lineSeparator();
    str += "   acknowledgeToBeDone:" + oneMessageStatus.acknowledgeToBeDone + System.lineSeparator();
    str += "   acknowledgeDone:" + oneMessageStatus.acknowledgeDone + System.lineSeparator();

	}

	return str;
	}
}
