package com.cyvevik.filetransfer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressWarnings("Duplicates")
public class FileTransferBase {

	public static final String URL_BASE = "https://files.example:8443";
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "YOUR_API_SECRET";

	public static final String FILE_TRANSFER_MSG = "File transfer ...";

	public static final String DIRECTORY_TRANSFER = "transfer";
	public static final String DIRECTORY_GROUP = "group";
	public static final String DIRECTORY_PROFILE = "profile";

	public enum FileType {
		group, profile, transfer, unknown
	}

	private static ArrayList<String> downloading = new ArrayList<>();

	public static final HttpURLConnection getFileUploadConn(String filename) throws Exception {
		String queryUrl = URL_BASE + "/upload";

		URL url = new URL(queryUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);

		setRequestProperty(conn);
		conn.setRequestProperty("file_key", filename);

		return conn;
	}

	public static final HttpURLConnection getFileDownloadConn(String filename) throws Exception {
		String queryUrl = URL_BASE + "/get/" + filename;
		URL url = new URL(queryUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		setRequestProperty(conn);

		return conn;
	}

	public static final HttpURLConnection getFileDeleteConn(String filename) throws Exception {
		String queryUrl = URL_BASE + "/delete/" + filename;
		URL url = new URL(queryUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		setRequestProperty(conn);

		return conn;
	}

	public static void setRequestProperty(HttpURLConnection conn) {
		conn.setRequestProperty("api_key", API_KEY);
		conn.setRequestProperty("api_secret", API_SECRET);
	}

	public static void ignoreBody(HttpURLConnection conn) throws IOException {
		BufferedReader bufr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String read;
		while ((read = bufr.readLine()) != null) {
			println("http recv: " + read);
		}
		conn.disconnect();
	}

	public static String getTransferFilePath(String localFilename) {
		return DIRECTORY_TRANSFER + "/" + localFilename;
	}

	public static String getGroupProfilePath(String localFilename) {
		return DIRECTORY_GROUP + "/" + localFilename + ".jpg";
	}

	public static String getProfilePath(String localFilename) {
		return DIRECTORY_PROFILE + "/" + localFilename + ".jpg";
	}

	public static FileType getDownloadFileType(String filepath) {
		if (filepath.startsWith(DIRECTORY_GROUP)) {
			return FileType.group;
		} else if (filepath.startsWith(DIRECTORY_PROFILE)) {
			return FileType.profile;
		} else if (filepath.startsWith(DIRECTORY_TRANSFER)) {
			return FileType.transfer;
		} else {
			return FileType.unknown;
		}
	}

	public static void println(String txt) {
		System.out.println(txt);
	}

	public static void callForFileDownload(final String fileUrl, final long rowId, final Context context) {
		if(FileDownloadCustom.checkIfDownload(context, fileUrl) == null){
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					FileDownloadCustom fileDownloadCustom = new FileDownloadCustom(fileUrl, FileType.transfer, rowId, context);
					fileDownloadCustom.download();
				}
			});
			t.start();
		}
	}

	public static synchronized boolean check_downloading(String filepath) {
		if (downloading == null) {
			downloading = new ArrayList<String>();
		}
		return downloading.contains(filepath);
	}

	public static synchronized boolean is_already_downloading(String filepath) {
		if (downloading == null) {
			downloading = new ArrayList<String>();
		}
		if (downloading.contains(filepath)) {
			return true;
		} else {
			downloading.add(filepath);
			return false;
		}
	}

	public static synchronized void markDownloaded(String filepath) {
		downloading.remove(filepath);
	}
}
