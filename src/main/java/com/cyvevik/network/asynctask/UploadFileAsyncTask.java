/*
 * Sends an outgoing file message in two steps. First the local file is uploaded under a name built
 * from the message id. Then the chat message carrying the resulting server path is sent over XMPP.
 * Each step writes message_status, and on success server_file_url, to the message's row, so the
 * chat list can follow progress. A local broadcast carrying the message id is sent whatever the
 * outcome. The caller gets nothing back beyond the dialog being dismissed.
 */
package com.cyvevik.network.asynctask;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.FileMessageBean;
import com.cyvevik.beans.UploadFileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.filetransfer.FileUploadCustom;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.xmpp.XMPPManager;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads the file of an outgoing file message (row made by
 * XMPPManager.createMessageForFileSending) and then sends the message with the server path.
 * Row status: 1 uploading, 2 uploaded, then 4 sent or 3 waiting; 0 when the upload fails.
 */
public class UploadFileAsyncTask extends AsyncTask<Void, Void, UploadFileBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;

	public UploadFileAsyncTask(RequestBean requestBean) {
		mRequestBean = requestBean;
		// This NetworkCall shows the optional dialog before the upload and dismisses it in
		// onPostExecute.
		mNetworkCall = NetworkCall.getInstance(requestBean.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mRequestBean.isLoader())
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(), mRequestBean.getLoadingMessage(), false);
	}

	@Override
	protected UploadFileBean doInBackground(Void... params) {
		UploadFileBean uploadFileBean = new UploadFileBean();
		Context context = mRequestBean.getContext();
		String messageId = null;
		try {
			JSONObject jsonObject = mRequestBean.getJsonObject();
			// A missing key throws JSONException, which the catch below handles. If messageId is
			// the missing key, it stays null and no row is touched.
			messageId = jsonObject.getString(ParserConstant.messageId.toString());
			String filePath = jsonObject.getString(ParserConstant.file.toString());
			int messageType = jsonObject.getInt(ParserConstant.messageType.toString());
			long receiverId = jsonObject.getLong(ParserConstant.receiverID.toString());
			uploadFileBean.setmMessageId(messageId);
			uploadFileBean.setmMessageType(messageType);
			uploadFileBean.setmReceiverId(receiverId);

			// a retry after a failed upload shows the progress again
			setRow(context, messageId, AppConstants.MS_FILE_UPLOADING, null);

			// The server name keeps the extension: receivers pick the download folder by it.
			int dot = filePath.lastIndexOf('.');
			// A dot counts only after the last slash. "/a.b/photo.jpg" gives ".jpg", but
			// "/a.b/photo" gives "".
			String extension = dot > filePath.lastIndexOf('/') ? filePath.substring(dot) : "";
			File file = new File(filePath);
			// With message id "m42" and extension ".jpg", the server file is named "m42.jpg".
			FileUploadCustom fileUpload = new FileUploadCustom(messageId + extension, file,
					FileTransferBase.FileType.transfer);
			// A missing local file never reaches upload() and takes the failure branch.
			if (file.exists() && fileUpload.upload()) {
				uploadFileBean.setmPath(fileUpload.getFileUploadPath());
				// The row gets its server url before the message is sent, so a failure in sending
				// still leaves the uploaded path stored.
				setRow(context, messageId, AppConstants.MS_FILE_SENT, fileUpload.getFileUploadPath());

				FileMessageBean fileMessageBean = new FileMessageBean();
				fileMessageBean.mMessageId = messageId;
				fileMessageBean.mMessageType = messageType;
				fileMessageBean.mSenderReceiverId = receiverId;
				// Both the message text and the local path are set to the local file path.
				fileMessageBean.mMessage = filePath;
				fileMessageBean.mFileLocalPath = filePath;
				fileMessageBean.mFileServerPath = fileUpload.getFileUploadPath();
				// optInt gives 0 when the request has no duration, for example for a non-audio
				// file.
				fileMessageBean.mFileDuration = jsonObject.optInt(ParserConstant.fileDuration.toString());
				// The thumbnail bytes come from the row's attachment_path column rather than from
				// the file itself.
				fileMessageBean.mFileByteArray = getThumbnail(context, messageId);
				XMPPManager.getInstance(context).sendWaitingMessage(fileMessageBean);
			} else {
				setRow(context, messageId, AppConstants.MS_FILE_UPLOADING_FAILED, null);
				uploadFileBean.setmExceptionName(context.getString(R.string.err_network_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// With no message id there is no row to mark as failed.
			if (messageId != null)
				setRow(context, messageId, AppConstants.MS_FILE_UPLOADING_FAILED, null);
			uploadFileBean.setmExceptionName(context.getString(R.string.err_network_connection));
		}
		// The broadcast is sent on success, on failure and after exceptions, even when messageId
		// is null.
		Intent intent = new Intent(AppConstants.IF_UPLOAD_FILE);
		intent.putExtra(ParserConstant.messageId.toString(), messageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		return uploadFileBean;
	}

	/**
	 * Updates every row whose message_id matches. The url is written only when non-null, so
	 * marking a row as uploading or failed keeps any url it already has.
	 */
	private static void setRow(Context context, String messageId, int status, String serverPath) {
		ContentValues values = new ContentValues();
		values.put("message_status", status);
		if (serverPath != null)
			values.put("server_file_url", serverPath);
		context.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values,
				"message_id = ?", new String[] { messageId });
	}

	/**
	 * Returns the blob of the first matching row, or null when there is none. The finally block
	 * closes the cursor even when the query throws.
	 */
	private static byte[] getThumbnail(Context context, String messageId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
					new String[] { "attachment_path" }, "message_id = ?", new String[] { messageId }, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getBlob(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(UploadFileBean uploadFileBean) {
		super.onPostExecute(uploadFileBean);
		// The result bean goes to no listener. The outcome is only visible through the row status
		// and the broadcast.
		mNetworkCall.dismissDialog();
	}
}
