/*
 * Holds a byte array and its length, and carries both across an Android Parcel after a version
 * number that the reading side checks. The constructors and writeBuffer copy the caller's bytes
 * into a fresh array sized exactly to the length. A null source is stored as a null array with
 * length -1. writeToParcel and readFromParcel must keep the same order of version, length and
 * array.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableByteBuffer implements Parcelable 
{
	/**
	 * When not null, this array is exactly length bytes long, which lets readFromParcel size its
	 * array from the length it reads.
	 */
	private byte[] data;
	private int length;

	private static final int parcelVersion = 0x615819;

	public static final Parcelable.Creator<ParcelableByteBuffer> CREATOR =
			new Parcelable.Creator<ParcelableByteBuffer>() 
	{
		public ParcelableByteBuffer createFromParcel(Parcel in) {
			return new ParcelableByteBuffer(in);
		}

		public ParcelableByteBuffer[] newArray(int size) {
			return new ParcelableByteBuffer[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public ParcelableByteBuffer(int length)
	{
		data = new byte[length];
		this.length = length;
	}
	
	public ParcelableByteBuffer(byte[] data)
	{
		if(data != null)
		{
			this.data = new byte[data.length];
			this.length = data.length;
			System.arraycopy(data, 0, this.data, 0, this.length);
		}
		else
		{
			this.data = null;
			this.length = -1;
		}
	}
	
	public ParcelableByteBuffer()
	{
		data = null;
		this.length = -1;
	}

	
	/**
	 * Copies the first count bytes of data into a new array. A count larger than data.length
	 * throws APIUsageException, for example count 10 with a 4-byte array.
	 */
	public void writeBuffer(byte[] data,int count)
	{
		if(data != null)
		{
			if(count > data.length)
			{
				throw new APIUsageException(APIUsageException.InnerExceptionNames.PARCELABLE_BYTE_BUFFER_WRITE_BUFFER_METHOD_EXCEPTION);
			}
			length = count;
			this.data = new byte[count];
			System.arraycopy(data, 0, this.data, 0, count);
		}
		else
		{
			this.data = null;
			this.length = -1;
		}		
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller change this buffer.
	 */
	public byte[] getData()
	{
		return data;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public String  toString()
	{
		return "";
	}

	public void writeToParcel(Parcel out, int flags) 
	{		
		out.writeInt(parcelVersion);
		out.writeInt(length);
		out.writeByteArray(data);
	}

	/**
	 * Fields are read in writeToParcel's order. readByteArray needs data to be the same size as
	 * the written array, which holds because length always equals that array's size.
	 */
	public void readFromParcel(Parcel in) 
	{
		int incomingParcelVersion = in.readInt();
		if(incomingParcelVersion != parcelVersion)
		{
			throw new APIUsageException(ParcelableByteBuffer.class.getName() +
					" incompatible class version used between client and service");
		}
		
		length = in.readInt();
		if(length < 0)
		{
			// an empty buffer was written as a null array
			data = in.createByteArray();
		}
		else
		{
			data = new byte[length];
			in.readByteArray(data);
		}
	}

	private ParcelableByteBuffer(Parcel in) {
		readFromParcel(in);
	}

}
