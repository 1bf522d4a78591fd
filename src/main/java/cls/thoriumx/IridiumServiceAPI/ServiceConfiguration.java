/*
 * Holds the service's settings: send, receive and reserve box sizes, client count, mailbox period,
 * encryption type and a key of keyLength bytes. It also has public limit constants, hex conversion
 * helpers for the key, and Parcel support. A new object starts with zero sizes and encryption type
 * 0, and setDefaults assigns the default sizes and encryption type 1. The constructor and
 * setDefaults decode the key from defaultKeyHex, and setKey or loadKey can change it afterwards.
 * The key is not written to the Parcel, so the receiving object keeps the key its own constructor
 * produced.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data structure for the parameters of the service.
 */
public class ServiceConfiguration implements Parcelable 
{

	private static final int parcelVersion = 0x663AF6;

	/**
	 * Minimum size of the sending box
	 */
	public static final int sendBoxMin      = 1;
	/**
	 * Maximum size of the sending box
	 */
	public static final int sendBoxMax      = 100; 
	private static final int sendBoxDefault  = 5;
	/**
	 * Minimum size of the receiving box
	 */
	public static final int recvBoxMin      = 1;
	/**
	 * Maximum size of the receiving box
	 */
	public static final int recvBoxMax      = 100;
	private static final int recvBoxDefault  = 5;
	/**
	 * Minimum number of clients
	 */
	public static final int clientsMin      = 1;
	/**
	 * Maximum number of clients
	 */
	public static final int clientsMax      = 100;
	private static final int clientsDefault  = 5;
	/**
	 * Minimum period of mailbox checking
	 */
	public static final int mailboxPeriodMin = 1; // minutes
	/**
	 * Maximum period of mailbox checking
	 */
	public static final int mailboxPeriodMax = 5; // minutes
	private static final int reserveBoxDefault = 5;
	/**
	 * The maximum number of reserved messages
	 */
	public static final int reserveBoxLimit = 15;
	public static final int mailboxPeriodDefault = 60;
	/**
	 * minimum number of reserved messages
	 */
	public static final int reserveMin      = 0;
	public static final int reserveDefault  = 0;
	/**
	 * Minimum encryption type
	 */
	public static final int encryptionMin   = 1;
	/**
	 * Default encryption type
	 */
	public static final int encryptionDefault = 1;
	
	private int encryptionType;
	static public final String defaultKeyHex = "YOUR_DEFAULT_KEY_HEX";
	/**
	 * Encryption key length
	 */
	public static final int keyLength = 32;
	/**
	 * Allocated with keyLength bytes. setKey and loadKey overwrite a prefix of this array in place
	 * rather than replacing it.
	 */
	private byte[] key;
    
	private int sendBoxSize;
	private int recvBoxSize;
	private int reserveBoxSize;
	private int clientsServiceUse; 

	private int mailboxPeriod;
	
	/**
	 * Copies the bytes into the start of the existing key, so a 16-byte key replaces bytes 0 to 15
	 * and leaves 16 to 31 as they were. A null key, an empty key or one longer than keyLength
	 * returns false and changes nothing.
	 */
	public boolean setKey(byte[] key)
	{
		if(key == null)
			return false;
		
		if(key.length > keyLength || key.length == 0)
			return false;
		
		System.arraycopy(key, 0, this.key, 0,key.length);
		return true;
	}
	
	/**
	 * Returns the live array. setDefaults allocates a new one, so a reference taken before that
	 * call no longer follows this configuration.
	 */
	public byte[] getKey()
	{
		return key;
	}
	
	public void setReserveBoxSize(int size)
	{
		reserveBoxSize = size;
	}
	
	public int getClientsServiceUse()
	{
		return clientsServiceUse;
	}

	public void setSendBoxSize(int size)
	{
		sendBoxSize = size;
	}
	
	public int getRecvBoxSize()
	{
		return recvBoxSize;
	}
	
	public int getSendBoxSize()
	{
		return sendBoxSize;
	}
	
	/**
	 * Replaces key with a new array and decodes defaultKeyHex into it, ignoring whether the decode
	 * succeeded.
	 */
	public void setDefaults()
	{
		clientsServiceUse = clientsDefault;
		recvBoxSize = recvBoxDefault;
		reserveBoxSize = reserveBoxDefault;
		sendBoxSize = sendBoxDefault;
		mailboxPeriod = 0;
		encryptionType = 1;
		key = new byte[32];
		
		hexToBytes(defaultKeyHex, key);
	}
	
	public String toString()
	{
		return "MlboxP="+mailboxPeriod+" min,clientsServUse="+clientsServiceUse+ ",sendBoxSize="+ sendBoxSize+ ",recvBoxSize="+recvBoxSize;  
	}



	/**
	 * Sizes and encryption type start at 0, below the Min constants, until setDefaults or the
	 * setters assign them. The key is filled from defaultKeyHex, and the result of hexToBytes is
	 * ignored.
	 */
	public ServiceConfiguration()
	{
		encryptionType = 0;
		key = new byte[32];
		hexToBytes(defaultKeyHex, key);
		
		sendBoxSize = 0;
		recvBoxSize = 0;
		reserveBoxSize = 0;
		clientsServiceUse = 0; 
		mailboxPeriod = 0;
	}
	
	public void setClientsServiceUse(int clientsServiceUse)
	{
		this.clientsServiceUse = clientsServiceUse;
	}
	
	public int getMailboxPeriod()
	{
		return mailboxPeriod;
	}

	public void setRecvBoxSize(int size)
	{
		recvBoxSize = size;
	}
	
	public int getReserveBoxSize()
	{
		return reserveBoxSize;
	}

	
	public void setMailboxPeriod(int period)
	{
		mailboxPeriod = period;
	}

	/**
	 * Each byte becomes two upper-case hex digits, with negative bytes shown as their unsigned
	 * value, so {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static final String bytesToHex(byte[] in) 
	{
		String result = "";
		for(int i=0;i<in.length;i++)
		{
			result += String.format("%02X", in[i]);
        }
		return result;
    }

	/**
	 * Decodes pairs of hex digits into the start of re, and returns false for an odd length or for
	 * more bytes than re holds. Bytes go to tmp first, so re is untouched when any pair fails to
	 * parse. With a 32-byte re, "0aff" sets re[0] to 0x0A and re[1] to (byte)0xFF and leaves the
	 * rest.
	 */
	public static final boolean hexToBytes(String hex, byte[] re)
	{
		
		if((hex.length() % 2)!=0 || hex.length() / 2 > re.length)
		{
			return false;
		}
		byte[] tmp = new byte[hex.length() / 2];

		for(int i=0;i < hex.length() / 2;i++)
		{
			String s = hex.substring(i*2,i*2+2);
			s = s.toUpperCase();
			
			int b = 0;
			try
			{
				// The "00" prefix keeps the value but makes a pair holding a sign, such as "-1",
				// fail rather than parse as a negative number.
				b = Integer.parseInt("00"+s,16);
			}
			catch(NumberFormatException e)
			{
				return false;
			}
			// Values 128 to 255 wrap to negative bytes, so 255 becomes -1.
			tmp[i] = (byte)b;
		}
		System.arraycopy(tmp, 0, re, 0, tmp.length);
		
	return true;	
	}
	
	/**
	 * Only types 0 and 1 have names. Any other value, which setEncryptionType stores without
	 * checking, reports "Invalid".
	 */
	public String getEncryptionName()
	{
		if(encryptionType == 0)
		{
			return "No encryption";
		}
		else if(encryptionType == 1)
		{
			return "XOR with key";
		}
		
		return "Invalid";
	}
	
	/**
	 * Decodes into the existing key array, so a shorter string overwrites only a prefix and a
	 * failed decode leaves the key unchanged.
	 */
	public boolean loadKey(String key)
	{
		return hexToBytes(key,this.key);
	}
	
	public void setEncryptionType(int type)
	{
		encryptionType = type;
	}
	
	public int getEncryptionType()
	{
		return encryptionType;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the version and six ints and leaves the key out. readFromParcel reads them in this
	 * same order, so any change must be made to both methods.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{		
		out.writeInt(parcelVersion);
		out.writeInt(clientsServiceUse);
		out.writeInt(recvBoxSize);
		out.writeInt(reserveBoxSize);
		out.writeInt(sendBoxSize);
		out.writeInt(mailboxPeriod);
		out.writeInt(encryptionType);

	}

	public static final Parcelable.Creator<ServiceConfiguration> CREATOR =
			new Parcelable.Creator<ServiceConfiguration>() 
	{
		public ServiceConfiguration createFromParcel(Parcel in) {
			return new ServiceConfiguration(in);
		}

		public ServiceConfiguration[] newArray(int size) {
			return new ServiceConfiguration[size];
		}
	};

	public void readFromParcel(Parcel in) 
	{
		int incomingParcelVersion = in.readInt();
		// A different version on the other side means a different field layout, so reading stops
		// with APIUsageException.
		if(incomingParcelVersion != parcelVersion)
		{
			throw new APIUsageException(ServiceConfiguration.class.getName() +
					" incompatible class version used between client and service");
		}
		
		 
		clientsServiceUse = in.readInt();
		recvBoxSize = in.readInt();
		reserveBoxSize = in.readInt();
		sendBoxSize = in.readInt(); 
		mailboxPeriod = in.readInt();
		encryptionType = in.readInt();
    }

	/**
	 * this() runs first, so the key gets its constructor value before the parcel fields overwrite
	 * the rest.
	 */
	private ServiceConfiguration(Parcel in) {
		this();
		readFromParcel(in);
	}
}
