/*
 * Drains two locally stored queues through XMPPManager each time the service is started. One
 * worker thread reads chat message rows in waiting status, rebuilds a message bean for each
 * according to its type and passes it to sendWaitingMessage. A second thread reads queued raw XMPP
 * strings in _id order and passes each one to sendWaitingXMPPMessage. Both threads use the one
 * XMPPManager fetched on the calling thread, close their own cursor in a finally block and then
 * call stopSelf().
 */
package com.cyvevik.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.BaseXmppMessageBean;
import com.cyvevik.beans.ContactMessageBean;
import com.cyvevik.beans.FileMessageBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.xmpp.XMPPManager;

public class OfflineMessageSentService extends Service {

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(getClass().getName(), "On create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(getClass().getName(), "On start command");
        // Fetched once on the calling thread and captured by both workers, so both send through
        // the same manager.
        final XMPPManager xmppManager = XMPPManager.getInstance(getApplicationContext());
        // The query and sends run on a new thread, so onStartCommand returns at once while this
        // worker is still going.
        new Thread(new Runnable() {
            @Override public void run() {
                Cursor cursor = null;
                try {
                    BaseXmppMessageBean baseXmppMessageBean = null;
                    // This inner try wraps the whole loop, so an exception on any row is logged
                    // and every row after it is left unsent for this run.
                    try {
                        // messages still waiting to be sent (status 3)
                        cursor = getApplicationContext().getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, new String[] { "message_type", "group_or_chat_id", "message", "message_id", "file_duration", "file_type", "server_file_url", "attachment_path" }, "message_status= ?", new String[] { String.valueOf(AppConstants.MS_WAITING) }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                // message_type chooses which bean is built. Each branch marks the
                                // bean CT_SENT and copies the id, text and message id from the
                                // row.
                                int messageType = cursor.getInt(cursor.getColumnIndexOrThrow("message_type"));
                                switch (messageType) {
                                    case AppConstants.MT_CHAT:
                                    case AppConstants.MT_LOCATION:
                                    case AppConstants.MT_CHAT_AUTO_DEL:
                                    case AppConstants.MT_GROUP_CHAT:
                                        baseXmppMessageBean = new BaseXmppMessageBean();
                                        baseXmppMessageBean.mMessageType = messageType;
                                        baseXmppMessageBean.mConversationType = AppConstants.CT_SENT;
                                        // Long.parseLong throws NumberFormatException on a null or
                                        // non-numeric group_or_chat_id, which ends the loop
                                        // through the catch below.
                                        baseXmppMessageBean.mSenderReceiverId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("group_or_chat_id")));
                                        baseXmppMessageBean.mMessage = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                                        baseXmppMessageBean.mMessageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
                                        break;
                                    case AppConstants.MT_IMAGE:
                                    case AppConstants.MT_VIDEO:
                                    case AppConstants.MT_IMAGE_AUTO_DEL:
                                        // Types 2, 4 and 8 also carry the stored attachment bytes.
                                        FileMessageBean fileMessageBean = new FileMessageBean();
                                        fileMessageBean.mMessageType = messageType;
                                        fileMessageBean.mConversationType = AppConstants.CT_SENT;
                                        fileMessageBean.mSenderReceiverId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("group_or_chat_id")));
                                        fileMessageBean.mMessage = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                                        fileMessageBean.mMessageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
                                        fileMessageBean.mFileDuration = cursor.getInt(cursor.getColumnIndexOrThrow("file_duration"));
                                        fileMessageBean.mFileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
                                        fileMessageBean.mFileServerPath = cursor.getString(cursor.getColumnIndexOrThrow("server_file_url"));
                                        // attachment_path is read with getBlob into
                                        // mFileByteArray, so the raw column bytes are used and not
                                        // treated as a file path.
                                        fileMessageBean.mFileByteArray = cursor.getBlob(cursor.getColumnIndexOrThrow("attachment_path"));
                                        baseXmppMessageBean = fileMessageBean;
                                        break;
                                    // Audio rows carry only the duration, file type and server
                                    // URL; no attachment bytes are read for them.
                                    case AppConstants.MT_AUDIO:
                                        fileMessageBean = new FileMessageBean();
                                        fileMessageBean.mMessageType = messageType;
                                        fileMessageBean.mConversationType = AppConstants.CT_SENT;
                                        fileMessageBean.mSenderReceiverId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("group_or_chat_id")));
                                        fileMessageBean.mMessage = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                                        fileMessageBean.mMessageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
                                        fileMessageBean.mFileDuration = cursor.getInt(cursor.getColumnIndexOrThrow("file_duration"));
                                        fileMessageBean.mFileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
                                        fileMessageBean.mFileServerPath = cursor.getString(cursor.getColumnIndexOrThrow("server_file_url"));
                                        baseXmppMessageBean = fileMessageBean;
                                        break;
                                    case AppConstants.MT_CONTACT:
                                        ContactMessageBean contactMessageBean = new ContactMessageBean();
                                        contactMessageBean.mMessageType = messageType;
                                        contactMessageBean.mConversationType = AppConstants.CT_SENT;
                                        contactMessageBean.mSenderReceiverId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("group_or_chat_id")));
                                        // The message text doubles as the contact's display name.
                                        contactMessageBean.mMessage = contactMessageBean.mName = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                                        contactMessageBean.mMessageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
                                        // file_type holds "userId$pin" for contact messages
                                        String[] userIdAndPin = cursor.getString(cursor.getColumnIndexOrThrow("file_type")).split("\\$");
                                        // The $ is escaped because split takes a regex. A value
                                        // without $ has no index 1, and the resulting exception
                                        // ends the loop through the catch.
                                        contactMessageBean.mUserId = Long.parseLong(userIdAndPin[0]);
                                        contactMessageBean.mPin = userIdAndPin[1];
                                        contactMessageBean.mImagePath = cursor.getString(cursor.getColumnIndexOrThrow("server_file_url"));
                                        contactMessageBean.mImageBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("attachment_path"));
                                        baseXmppMessageBean = contactMessageBean;
                                        break;
                                    default:
                                        // no bean for this row, so the previous row's is not sent again
                                        baseXmppMessageBean = null;
                                        break;
                                }
                                // Called once per row after the switch, with whichever bean that
                                // row produced.
                                xmppManager.sendWaitingMessage(baseXmppMessageBean);
                            }
                            while (cursor.moveToNext());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finally {
                    // Runs whatever happened above, including an empty result where moveToFirst
                    // returned false.
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
                // Each worker calls this when it finishes, without waiting for the other worker.
                stopSelf();
            }
        }).start();
        // This second worker forwards stored read-status XMPP strings unchanged.
        new Thread(new Runnable() {
            @Override public void run() {
                Cursor cursor = null;
                try {
                    // There is no selection, so every row of the waiting read-status table is
                    // read, lowest _id first because of the ascending sort.
                    cursor = getApplicationContext().getContentResolver().query(AppContentProvider.CONTENT_URI_WAITING_READ_STATUS, new String[] { "xmpp_message" }, null, null, "_id ASC ");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // The stored string is passed as it is; no bean is rebuilt for these
                            // rows.
                            xmppManager.sendWaitingXMPPMessage(cursor.getString(cursor.getColumnIndexOrThrow("xmpp_message")));
                        }
                        while (cursor.moveToNext());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
                stopSelf();
            }
        }).start();
        // Returns the base Service result while the real work continues on the two threads.
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
