package com.cyvevik.filetransfer;

import java.net.HttpURLConnection;

@SuppressWarnings("Duplicates")
public class FileDeleteCustom extends Thread {
	private String deleteFilePath;

	public FileDeleteCustom(String tmpFilePath, FileTransferBase.FileType fileType) {
		super();
		switch (fileType) {
		case group:
			deleteFilePath = FileTransferBase.getGroupProfilePath(tmpFilePath);
			break;
		case profile:
			deleteFilePath = FileTransferBase.getProfilePath(tmpFilePath);
			break;
		case transfer:
			deleteFilePath = FileTransferBase.getTransferFilePath(tmpFilePath);
			break;
		default:
			break;
		}
	}

	@Override
	public void run() {
		if (deleteFilePath != null) {
			try {
				HttpURLConnection conn = FileTransferBase.getFileDeleteConn(deleteFilePath);
				int responceCode = conn.getResponseCode();
				if (responceCode == HttpURLConnection.HTTP_OK) {
					System.out.println("File deleted for " + deleteFilePath);
				}
				FileTransferBase.ignoreBody(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
