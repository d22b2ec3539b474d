/*
 * Holds the shared fields of a chat message as public fields with no accessors, so subclasses and
 * callers read and write them directly.
 */
package com.cyvevik.beans;

public class BaseXmppMessageBean {
	public long mSenderReceiverId;
	public String mMessageId ;
	public String mMessage;
	public long mMessageSentTime;
	public int mConversationType;
	public int mMessageType;
	public int mMessageStatus;
	public String mGroupmesageid;
	public String mChatType;
	public String mGroupMessageSender;
}
