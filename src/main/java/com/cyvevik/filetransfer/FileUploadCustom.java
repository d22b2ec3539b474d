package com.cyvevik.filetransfer;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;

public class FileUploadCustom {
	private File file;
	private String uploadFilePath;

	public FileUploadCustom(String tmpFilePath, File fileToUpload,
			FileTransferBase.FileType fileType) {
		file = fileToUpload;
		switch (fileType) {
		case group:
			uploadFilePath = FileTransferBase.getGroupProfilePath(tmpFilePath);
			break;
		case profile:
			uploadFilePath = FileTransferBase.getProfilePath(tmpFilePath);
			break;
		case transfer:
			uploadFilePath = FileTransferBase.getTransferFilePath(tmpFilePath);
			break;
		default:
			break;
		}
	}

	public String getFileUploadPath() {
		return uploadFilePath;
	}

	public boolean upload() {
		boolean uploaded = false;
		BufferedOutputStream bufOs = null;
		FileInputStream fis = null;
		try {
			Log.e("fileUpload","filename : "+uploadFilePath +"fileToupload :"+file.getAbsolutePath());
			HttpURLConnection conn = FileTransferBase.getFileUploadConn(uploadFilePath);
			bufOs = new BufferedOutputStream(
					conn.getOutputStream());
			fis = new FileInputStream(file);
			int read;
			byte[] buffr = new byte[1024];;
			while ((read = fis.read(buffr)) != -1) {
				bufOs.write(buffr, 0, read);
				bufOs.flush();
			}

			fis.close();
			int responseCode = conn.getResponseCode();

			FileTransferBase.ignoreBody(conn);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				uploaded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// a write that fails part way leaves neither stream open
			try {
				if (fis != null)
					fis.close();
				if (bufOs != null)
					bufOs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uploaded;
	}
}
