/*
 * Carries a list of upload status records, one per message, through a Parcel together with a
 * messageCount field. Records are plain mutable holders, added one at a time or supplied as a
 * whole list. writeToParcel writes a version tag, the list's size and then each record's fields in
 * a fixed order, and readFromParcel builds a new list by reading them back in that order.
 * messageCount matches the list only after the object has been written or read.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Vector;

public class UserMessageUpldInfo implements Parcelable
{
	
	/**
	 * Each field maps onto one value that writeToParcel emits per message. The three object fields
	 * go through their own Parcelable implementations.
	 */
	public static class OneMessageToSendStatus 
    {
    	public long submitTime;
    	public SvcParcelableUUID msgHashCode;
    	public MoMessageType messageType;
    	/**
    	 * Sent as an int and narrowed back to short on reading.
    	 */
    	public short messageSize;
    	public MessageSendingState sendingStatus;
    	public long timeoutForSelfDelete;

    }

	private static final int parcelVersion = 0x00983B43;

	private int messageCount;

	/**
	 * Can be set to null through setMessages, in which case toString and writeToParcel treat it as
	 * empty.
	 */
	private List<OneMessageToSendStatus> messages;

    public UserMessageUpldInfo()
    {
    	messageCount = 0;
    	messages = new Vector<OneMessageToSendStatus>();
    }

    public int getMessageCount()
    {
    	return messageCount;
    }
    
    /**
     * Stores the value as given. writeToParcel later replaces it with the list's size, so 7 with
     * two listed messages becomes 2.
     */
    public void setMessageCount(int messageCount)
    {
    	this.messageCount = messageCount;
    }


    public void addMessage(OneMessageToSendStatus message)
    {
    	messages.add(message);
    }
    
    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public void setMessages(List<OneMessageToSendStatus> messages)
    {
    	this.messages = messages;
    }
    
    public List<OneMessageToSendStatus> getMessages()
    {
    	return messages;
    }
    
    /**
     * Messages are numbered from 1 because i is incremented before the header line is built, and
     * each field goes on its own indented line.
     */
    public String toString()
    {
    	int i=0;
    	int count = (messages != null) ? messages.size() : 0;
    	String re = "";
    	re += "Number of messages : "+count+System.lineSeparator();
    	
    	while(i<count)
    	{
    		OneMessageToSendStatus iMessage = messages.get(i);
    		i++;
    		re += "Message #"+i+" info:"+System.lineSeparator();
    		re += "   submitTime:"+iMessage.submitTime+System.lineSeparator();
    		re += "   msgHashCode:"+iMessage.msgHashCode.getUuid().toString()+System.lineSeparator();
    		re += "   messageType:"+iMessage.messageType.name()+System.lineSeparator();
    		re += "   messageSize:"+iMessage.messageSize+System.lineSeparator();
    		re += "   sendingStatus:"+iMessage.sendingStatus.name()+System.lineSeparator();
    		re += "   timeoutForSelfDelete:"+iMessage.timeoutForSelfDelete+System.lineSeparator();
    	}
    	
    	return re;
    }
    
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(parcelVersion);
		
		// messageCount is recomputed here so the count written always equals the number of records
		// that follow.
		if(messages != null)
		{
			messageCount = messages.size();
		}
		else
		{
			messageCount = 0;
		}
		
		out.writeInt(messageCount);
		
		for(int i=0;i<messageCount;i++)
		{
			OneMessageToSendStatus iMessage = messages.get(i);
			out.writeLong(iMessage.submitTime);
			out.writeParcelable(iMessage.msgHashCode,flags);
			out.writeParcelable(iMessage.messageType,flags);
			out.writeInt(iMessage.messageSize);
			out.writeParcelable(iMessage.sendingStatus,flags);
			out.writeLong(iMessage.timeoutForSelfDelete);
		}
	}
	
	public static final Parcelable.Creator<UserMessageUpldInfo> CREATOR =
			new Parcelable.Creator<UserMessageUpldInfo>() 
	{
		public UserMessageUpldInfo createFromParcel(Parcel in) 
		{
			return new UserMessageUpldInfo(in);
		}
		
		public UserMessageUpldInfo[] newArray(int size) {
			return new UserMessageUpldInfo[size];
		}
	};
	
	/**
	 * The list is replaced before the version check, so a mismatch throws with the old contents
	 * already gone. Each record is read in the order writeToParcel wrote it.
	 */
	public void readFromParcel(Parcel in) 
	{
		messages = new Vector<OneMessageToSendStatus>();
		
		int incomingParcelVersion = in.readInt();
		if(incomingParcelVersion != parcelVersion)
		{
			throw new APIUsageException(UserMessageUpldInfo.class.getName() +
					" incompatible class version used between client and service");
		}
		
		messageCount = in.readInt();
		
		if(messageCount != 0)
		{
			for(int i=0;i<messageCount;i++)
			{
				OneMessageToSendStatus iMessage = new OneMessageToSendStatus();
				
				iMessage.submitTime = in.readLong();
				// readParcelable uses the given class loader to recreate the object from the class
				// name that writeParcelable wrote.
				iMessage.msgHashCode = in.readParcelable(SvcParcelableUUID.class.getClassLoader());
				iMessage.messageType = in.readParcelable(MoMessageType.class.getClassLoader());
				iMessage.messageSize = (short) in.readInt();
				iMessage.sendingStatus = in.readParcelable(MessageSendingState.class.getClassLoader());
				iMessage.timeoutForSelfDelete = in.readLong();
				messages.add(iMessage);
			}
		}
	}
	
	private UserMessageUpldInfo(Parcel in) {
		readFromParcel(in);
	}


}
