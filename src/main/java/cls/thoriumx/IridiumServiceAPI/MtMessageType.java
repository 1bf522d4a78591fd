/*
 * Names the mobile-terminated message types and carries one through an Android Parcel as a version
 * marker plus its ordinal, including when nested in ERSMessagesDownloadInfo records.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

 /**
  *  Enumeration used to indicate the type of the Mobile Terminated messages.
  *
  */
public enum MtMessageType implements Parcelable
{
	
	/**
	 * Ordinals run from 0 here to 4 for MT_INVALID_MESSAGE_TYPE and are what the parcel carries,
	 * so both sides need the same declaration order.
	 */
	MT_EMAIL_MESSAGE_TYPE,
	MT_EFORM_MESSAGE_TYPE,
	MT_FFORM_MESSAGE_TYPE,
	MT_FFORM_NON_REGULATORY_MESSAGE_TYPE,
	MT_INVALID_MESSAGE_TYPE;
    
    
    @Override
    public String toString()
    {
        return this.name();
    }
	
	private final static int PARCEL_VERSION = 63756;  // class version marker checked when reading from a parcel

    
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


	public static final Parcelable.Creator<MtMessageType> CREATOR = new Parcelable.Creator<MtMessageType>() {

		
		public MtMessageType createFromParcel(Parcel p) {

			int serializedClassVersion = p.readInt();
			if (serializedClassVersion != PARCEL_VERSION )
			{
				throw new APIUsageException("" + getClass().getName() + " incompatible class version used between client and service");

			}
			
			// An ordinal outside 0 to 4 throws ArrayIndexOutOfBoundsException from the values()
			// lookup.
			return MtMessageType.values()[p.readInt()];
		}
		

		public MtMessageType[] newArray(int size) {
			return new MtMessageType[size];
		}

	};
}
