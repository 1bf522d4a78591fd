/*
 * Names the mobile-originated message types and carries one through an Android Parcel as a version
 * marker plus its ordinal, which CREATOR checks and maps back to a constant.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

 /**
  *  Enumeration used to indicate the type of the Mobile Originated messages.
  *
  */
public enum MoMessageType implements Parcelable
{
	
	/**
	 * Ordinals run from 0 here to 4 for MO_INVALID_MESSAGE_TYPE, and the parcel sends them, so
	 * declaration order must stay the same on both sides.
	 */
	MO_EMAIL_MESSAGE_TYPE,
	MO_EFORM_MESSAGE_TYPE,
	MO_FFORM_MESSAGE_TYPE,
	MO_FFORM_NON_REGULATORY_MESSAGE_TYPE,
	MO_INVALID_MESSAGE_TYPE;
    
    
    @Override
    public String toString()
    {
        return this.name();
    }
	
	private final static int PARCEL_VERSION = 32214;  // class version marker checked when reading from a parcel

    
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


	public static final Parcelable.Creator<MoMessageType> CREATOR = new Parcelable.Creator<MoMessageType>() {

		
		public MoMessageType createFromParcel(Parcel p) {

			int serializedClassVersion = p.readInt();
			if (serializedClassVersion != PARCEL_VERSION )
			{
				throw new APIUsageException("" + getClass().getName() + " incompatible class version used between client and service");

			}
			
			// An ordinal outside 0 to 4 throws ArrayIndexOutOfBoundsException from the values()
			// lookup.
			return MoMessageType.values()[p.readInt()];
		}
		

		public MoMessageType[] newArray(int size) {
			return new MoMessageType[size];
		}

	};
}
