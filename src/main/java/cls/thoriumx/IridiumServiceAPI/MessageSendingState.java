/*
 * Names the sending states of a user message and carries one through an Android Parcel as a
 * version marker followed by its ordinal; CREATOR checks the marker and maps the ordinal back to a
 * constant.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

 /**
  *  Enumeration used for the sending status of the messages sent by the Iridium Service.
  *
  */
public enum MessageSendingState implements Parcelable
{
	
	/**
	 * Ordinals follow declaration order, from 0 here to 6 for MSG_SENDING_STATUS_INVALID. They are
	 * what the parcel carries, so inserting or reordering constants changes how values from the
	 * other side are read.
	 */
	MSG_SENDING_STATUS_SENT_OK, 
	MSG_SENDING_STATUS_READY,
	MSG_SENDING_STATUS_PENDING,
	MSG_SENDING_STATUS_FAILED,
	MSG_SENDING_STATUS_SEND_RETRY,
	MSG_SENDING_STATUS_TIMEDOUT,
	MSG_SENDING_STATUS_INVALID;
    
    
    @Override
    public String toString()
    {
        return this.name();
    }
	
	private final static int PARCEL_VERSION = 9976643;  // class version marker checked when reading from a parcel

    
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel p, int flags) 
	{
		p.writeInt(PARCEL_VERSION);
		p.writeInt(this.ordinal());
	}


	public static final Parcelable.Creator<MessageSendingState> CREATOR = new Parcelable.Creator<MessageSendingState>() {

		
		public MessageSendingState createFromParcel(Parcel p) {

			int serializedClassVersion = p.readInt();
			if (serializedClassVersion != PARCEL_VERSION )
			{
				throw new APIUsageException("" + getClass().getName() + " incompatible class version used between client and service");

			}
			
			// An ordinal outside 0 to 6 makes the values() lookup throw
			// ArrayIndexOutOfBoundsException.
			return MessageSendingState.values()[p.readInt()];
		}
		

		public MessageSendingState[] newArray(int size) {
			return new MessageSendingState[size];
		}

	};
}
