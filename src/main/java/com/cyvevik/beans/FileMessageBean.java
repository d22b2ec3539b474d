/*
 * Adds file bytes, duration, server and local paths, and file type to the shared message fields.
 */
package com.cyvevik.beans;

public class FileMessageBean extends BaseXmppMessageBean{
	public byte[] mFileByteArray;
	public int mFileDuration;
	public String mFileServerPath;
	public String mFileLocalPath;
	public String mFileType;

}
