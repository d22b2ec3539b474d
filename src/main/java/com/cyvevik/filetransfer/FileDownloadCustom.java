package com.cyvevik.filetransfer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.downloadmanager.FileUploadDownloadManagerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

@SuppressWarnings({"ResultOfMethodCallIgnored", "Duplicates"})
public class FileDownloadCustom {

	public static File fileImage;

	private String filePath;

	private Context mContext;
	private String currentRowId;
	private ContentValues contentValues = null;

	public FileDownloadCustom(String tmpFile, FileTransferBase.FileType fileType, Long rowId, Context applicationContext) {
		filePath = tmpFile;

		if(rowId != null) {
			this.mContext = applicationContext;
			this.currentRowId = String.valueOf(rowId);
			contentValues = new ContentValues();
		}
	}

	public static File getFile(Context applicationContext, String fp) {
		String dir;
		if (fp.endsWith(".png") || fp.endsWith(".jpg") || fp.endsWith(".jpeg")) {
			dir = FileUploadDownloadManagerUtils.getCacheDir(applicationContext, AppConstants.MT_IMAGE, AppConstants.CT_RECEIVED);
		} else if (fp.endsWith(".mp3")) {
			dir = FileUploadDownloadManagerUtils.getCacheDir(applicationContext, AppConstants.MT_AUDIO, AppConstants.CT_RECEIVED);
		} else if (fp.endsWith(".m4v")) {
			dir = FileUploadDownloadManagerUtils.getCacheDir(applicationContext, AppConstants.MT_VIDEO, AppConstants.CT_RECEIVED);
		} else {
			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PinMsg");
			if (!folder.exists())
				folder.mkdirs();
			dir = folder.getAbsolutePath();
		}
		return new File(dir, fp);
	}

	public static synchronized String checkIfDownload(Context context, String fp) {
		File file = getFile(context, new File(fp).getName());
		if (file.exists() && file.length() > 1) {
			return file.getAbsolutePath();
		}
		return null;
	}

	public File download() {
		// local name: the server file's name, which checkIfDownload looks for
		File file = getFile(mContext, new File(filePath).getName());
		return download(file, false);
	}

	@SuppressLint("SimpleDateFormat")
	public File download(File fileSaved, boolean isDownload) {
		if (!isDownload && FileTransferBase.is_already_downloading(filePath)) {
			Log.e("FileDownload", "is_already_downloading : true");
			return null;
		}
		HttpURLConnection conn = null;
		try {
			startProgress();
			conn = FileTransferBase.getFileDownloadConn(filePath);
			int responseCode = conn.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				FileTransferBase.ignoreBody(conn);
				return null;
			}

			InputStream inputStream = conn.getInputStream();

			if (mContext != null) {
				fileSaved = printResponseWithProgress(fileSaved, inputStream, conn.getContentLength());
			} else {
				fileSaved = printResponse(fileSaved, inputStream);
			}

			conn.disconnect();
			if (mContext != null) {
				onFileDownloadComplete(fileSaved.getAbsolutePath());
			}
		} catch (Exception e) {
			Log.e("Error in downloading :=> ", "" + e.getMessage());
			onFileDownloadError();
			if (fileSaved.exists())
				fileSaved.delete();
			return null;
		} finally {
			// on every way out, failed ones too: the connection (and its stream) is let go, and a
			// later try of the same path is not refused
			if (conn != null)
				conn.disconnect();
			if (!isDownload){
				FileTransferBase.markDownloaded(filePath);
			}
		}
		return fileSaved;
	}

	public void startProgress(){
		if (contentValues != null){
			contentValues.clear();
			contentValues.put("message_status", AppConstants.MS_FILE_DOWNLOADING);
			mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, contentValues,
                    "_id=? ", new String[]{currentRowId});
			contentValues.clear();
		}

	}

	public void onFileDownloadComplete(String path){
		contentValues.clear();
		contentValues.put("message_status", AppConstants.MS_FILE_DOWNLOADED);
		contentValues.put("message", path);
		if (path.endsWith(".m4v")){
			android.graphics.Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			if (bitmap != null){
				contentValues.put("attachment_path", AppUtilMethods.getBitmapByteFromBitmap(bitmap));
			}
		}else if (path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".jpg")){
			contentValues.put("attachment_path", AppUtilMethods.getBitmapByteFromPath(path,
					AppConstants.WIDTH_THUMB_IMAGE, AppConstants.HEIGHT_THUMB_IMAGE) );
		}
		mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, contentValues,
                "_id=? ", new String[]{currentRowId});
		contentValues.clear();
	}

	public void onFileDownloadError(){
		if (contentValues != null){
			contentValues.clear();
			contentValues.put("message_status", AppConstants.MS_FILE_DOWNLOADING_FAILED);
			mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, contentValues,
                    "_id=? ", new String[]{currentRowId});
			contentValues.clear();
		}
	}

	public File printResponse(File file, InputStream is) throws IOException {
		int c;
		byte[] buffr = new byte[1024];
		FileOutputStream fos = new FileOutputStream(file, false);
		try {
			while ((c = is.read(buffr)) != -1) {
				fos.write(buffr, 0, c);
				fos.flush();
			}
		} finally {
			fos.close();
		}
		return file;
	}

	@SuppressLint("DefaultLocale")
	public File printResponseWithProgress(File file, InputStream is, long fileSize) throws IOException {
		byte[] buffr = new byte[1024];
		FileOutputStream fos = new FileOutputStream(file, false);
		long total = 0;
		int count;
		int lastPercent = 0;
		int prev = 5;
		int temp;

		try {
			while ((count = is.read(buffr)) != -1) {
				total += count;
				temp = (int) ((total) * 100 / fileSize);
				if (temp > lastPercent + prev || temp == 100) {
					Log.e("downloading file for url ->" + temp, "" + filePath);
					contentValues.put("file_download_percent", temp);
                    mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, contentValues,
                            "_id=? ", new String[]{currentRowId});
					lastPercent = temp;
					contentValues.clear();
				}
				fos.write(buffr, 0, count);
				fos.flush();
			}
		} finally {
			fos.close();
		}
		return file;
	}
}
