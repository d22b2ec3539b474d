/*
 * Exposes the app's SQLite tables through a content provider: each table gets a public content
 * URI, a static UriMatcher turns an incoming URI into an integer code, and query, insert, delete
 * and update switch on that code to pick the table and hand the work to the shared AppDbHelper
 * obtained in onCreate. Most queries go through SQLiteQueryBuilder with the caller's arguments,
 * while favourites and the image position count run hand-written raw SQL. Writes notify observers
 * of the URI they were called with, and some notify related URIs as well. Deleting a one-to-one or
 * group chat message then rewrites or removes that conversation's row in the chat list table
 * through updateOtherTablesForChatOneToOne.
 */
package com.cyvevik.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.databases.AppDbHelper;

/**
 * Callers pass one of the public CONTENT_URI constants below; a URI the matcher does not recognise
 * makes query, insert, delete and update throw IllegalArgumentException.
 */
public class AppContentProvider extends ContentProvider {

    /**
     * Set once in onCreate and used by query, insert, delete and update, so none of them can run
     * before onCreate has assigned it.
     */
    private AppDbHelper mAppDbHelper;

    /**
     * Used both to build the public content URIs and to register paths in sURIMatcher, so the two
     * always agree; the platform only routes calls here if the provider is declared under this
     * same authority.
     */
    private static final String AUTHORITY = "com.cyvevik.contentprovider";
    private static final String BASE_PATH_PHONE_CONTACTS = "phone_contacts";
    private static final String BASE_PATH_PIN_CONTACTS = "pin_contacts";
    private static final String BASE_PATH_CHAT_LIST_MESSAGES = "chat_list_messages";
    private static final String BASE_PATH_WAITING_READ_STATUS = "waiting_read_satus";
    private static final String BASE_PATH_CHAT_MESSAGES = "chat_messages";
    private static final String BASE_PATH_GORUP_CHAT_MESSAGES = "group_chat_messages";
    private static final String BASE_PATH_FAVORITE_CONTACTS = "favorite_contacts";
    private static final String BASE_PATH_DRAFT_MESSAGES = "draft_messages";
    private static final String BASE_PATH_XEP_198_MESSAGES = "xep_198_messages";
    private static final String BASE_PATH_IMAGE_POSITION = "image_position";

    public static final Uri CONTENT_URI_PHONE_CONTACTS = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_PHONE_CONTACTS);
    public static final Uri CONTENT_URI_PIN_CONTACTS = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_PIN_CONTACTS);
    public static final Uri CONTENT_URI_CHAT_LIST_MESSAGES = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_CHAT_LIST_MESSAGES);
    public static final Uri CONTENT_URI_WAITING_READ_STATUS = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_WAITING_READ_STATUS);
    public static final Uri CONTENT_URI_CHAT_MESSAGES = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_CHAT_MESSAGES);
    public static final Uri CONTENT_URI_GROUP_CHAT_MESSAGES = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_GORUP_CHAT_MESSAGES);
    public static final Uri CONTENT_URI_FAVORITE_CONTACTS = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_FAVORITE_CONTACTS);
    public static final Uri CONTENT_URI_DRAFT_MESSAGES = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_DRAFT_MESSAGES);
    public static final Uri CONTENT_URI_XEP_198_MESSAGES = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_XEP_198_MESSAGES);
    public static final Uri CONTENT_URI_IMAGE_POSITION = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH_IMAGE_POSITION);

    /**
     * Codes returned by sURIMatcher.match; every switch in this class branches on them, so each
     * registered path needs its own distinct value.
     */
    private static final int PHONE_CONTACTS_URI = 10;
    private static final int PIN_CONTACTS_URI = 20;
    private static final int FAVORITE_CONTACTS_URI = 30;
    private static final int CHAT_LIST_MESSAGES_URI = 40;
    private static final int CHAT_MESSAGES_URI = 50;
    private static final int GROUP_CHAT_MESSAGES_URI = 51;
    private static final int WAITING_READ_STATUS_URI = 60;
    private static final int DRAFT_MESSAGE_URI = 70;
    /**
     * These two are passed to checkColumns for the contact tables rather than being registered
     * with the matcher.
     */
    private static final int ADD_PIN = 0;
    private static final int ADD_CONTACT = 1;
    private static final int IMAGE_POSITION_COUNT_URI = 90;

    /**
     * NO_MATCH makes match return -1 for any unregistered URI, which lands in the default branch
     * of each switch and throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CONTACTS, PHONE_CONTACTS_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PIN_CONTACTS, PIN_CONTACTS_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CHAT_MESSAGES, CHAT_MESSAGES_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_GORUP_CHAT_MESSAGES, GROUP_CHAT_MESSAGES_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CHAT_LIST_MESSAGES, CHAT_LIST_MESSAGES_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_WAITING_READ_STATUS, WAITING_READ_STATUS_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_FAVORITE_CONTACTS, FAVORITE_CONTACTS_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_DRAFT_MESSAGES, DRAFT_MESSAGE_URI);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_IMAGE_POSITION, IMAGE_POSITION_COUNT_URI);
    }

    @Override
    public boolean onCreate() {

        // Only fetches the helper; the database is opened later, when query calls
        // getReadableDatabase or the helper's own methods run.
        mAppDbHelper = AppDbHelper.getInstance(getContext());
        return false;
    }

    /**
     * Chooses the table from the match code and passes the caller's projection, selection,
     * selectionArgs and sortOrder to SQLiteQueryBuilder, except for two codes that return early
     * with raw SQL; the resulting cursor is registered on the requested URI, so a later
     * notifyChange on that URI tells its observers to reload.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Opened before the URI is matched, so an unknown URI still opens the database before the
        // default branch throws.
        SQLiteDatabase db = mAppDbHelper.getReadableDatabase();

        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case PHONE_CONTACTS_URI:
                queryBuilder.setTables("phone_contacts");
                checkColumns(projection, ADD_CONTACT);
                break;
            case PIN_CONTACTS_URI:
                queryBuilder.setTables("pin_contacts");
                checkColumns(projection, ADD_PIN);
                break;
            case FAVORITE_CONTACTS_URI:
                queryBuilder.setTables("phone_contacts" + ","
                        + "pin_contacts");
                checkColumns(projection, CHAT_LIST_MESSAGES_URI);
                // Pin contacts that are favourites and whose user_id is not also a favourite phone
                // contact come first, then all favourite phone contacts are appended by UNION ALL;
                // the NOT IN keeps a user present in both tables from showing up twice. Each half
                // is sorted by name ignoring case. All three ? placeholders take the favourite
                // value, so selectionArgs must begin with that same value three times.
                String favouriteQuery = "SELECT * FROM "
                        + "(SELECT _id,name,contact_id,number,user_id,image_url,pin,status_message"
                        + " FROM pin_contacts"
                        + " WHERE favourite = ?" + " AND "
                        + "user_id NOT IN" + " ( SELECT user_id"
                        + " FROM phone_contacts WHERE favourite = ?" + " )"
                        + " ORDER BY name COLLATE NOCASE ASC )"
                        + " UNION ALL " + "SELECT * FROM " +
                        "(SELECT _id,name,contact_id,number,user_id,image_url,pin,status_message"
                        + " FROM phone_contacts"
                        + " WHERE favourite = ? " + " ORDER BY name COLLATE NOCASE ASC )";
                // A selection (the favourites search) filters the combined rows; its arguments
                // follow the three favourite values. Projection and sortOrder are not used on this
                // path; the cursor comes straight from rawQuery.
                if (selection != null)
                    favouriteQuery = "SELECT * FROM (" + favouriteQuery + ") WHERE " + selection;
                // selectionArgs goes to rawQuery unchanged, so if its length differs from the
                // number of ? placeholders in the final SQL, SQLite rejects the statement.
                final Cursor cursor = db.rawQuery(favouriteQuery,
                        selectionArgs);

                if (cursor != null) {
                    // update on the favourites URI ends by notifying this same URI, which is what
                    // makes observers of this cursor reload.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return cursor;
            case CHAT_LIST_MESSAGES_URI:
                queryBuilder.setTables("chat_info_master");
                checkColumns(projection, CHAT_LIST_MESSAGES_URI);
                break;
            case CHAT_MESSAGES_URI:
                queryBuilder.setTables("chat_one_to_one");
                checkColumns(projection, CHAT_MESSAGES_URI);
                break;
            case GROUP_CHAT_MESSAGES_URI:
                queryBuilder.setTables("chat_group_to_group");
                checkColumns(projection, GROUP_CHAT_MESSAGES_URI);
                break;
            case WAITING_READ_STATUS_URI:
                queryBuilder.setTables("waiting_read_satus");
                checkColumns(projection, WAITING_READ_STATUS_URI);
                break;
            case DRAFT_MESSAGE_URI:
                queryBuilder.setTables("draft_message");
                checkColumns(projection, DRAFT_MESSAGE_URI);
                break;
            case IMAGE_POSITION_COUNT_URI:

                // Counts the rows in one conversation of chat_one_to_one that come before a given
                // _id, have one of the two image types and have non-empty message text.
                // selectionArgs[0] is the _id bound and selectionArgs[1] the group_or_chat_id, so
                // at least two entries are required. For example, with images at _id 3, 7 and 12
                // in one chat, args for _id 12 and that chat give a count of 2. Projection,
                // selection and sortOrder are not used here.
                String query = "SELECT COUNT(_id) FROM "
                        + "chat_one_to_one" + " WHERE " +
                        "_id < ? AND " +
                        "group_or_chat_id = ? AND " +
                        "( message_type = ? OR message_type = ? ) AND " +
                        "LENGTH(message) > 0 ";


                Log.e("query is=>" + selectionArgs[0] + "       " + selectionArgs[1] + "       " + String.valueOf(AppConstants.MT_IMAGE)
                        + "       " + String.valueOf(AppConstants.MT_IMAGE_AUTO_DEL), "---" + query);
                // The bound values must stay in placeholder order: the _id bound, the conversation
                // id, then the two image message types taken from AppConstants.
                return db.rawQuery(query, new String[]{selectionArgs[0],
                        selectionArgs[1], String.valueOf(AppConstants.MT_IMAGE), String.valueOf(AppConstants.MT_IMAGE_AUTO_DEL)});
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No groupBy or having is applied, and a null sortOrder leaves the row order up to SQLite.
        final Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long id = 0;
        Uri contentUri = null;

        switch (sURIMatcher.match(uri)) {

            case PHONE_CONTACTS_URI:
                id = mAppDbHelper.insertQuery(values, "phone_contacts");
                contentUri = Uri.parse(BASE_PATH_PHONE_CONTACTS + "/" + id);
                break;
            case PIN_CONTACTS_URI:
                id = mAppDbHelper.insertQuery(values, "pin_contacts");
                contentUri = Uri.parse(BASE_PATH_PIN_CONTACTS + "/" + id);
                break;
            case CHAT_LIST_MESSAGES_URI:
                id = mAppDbHelper.insertQuery(values, "chat_info_master");
                contentUri = Uri.parse(BASE_PATH_CHAT_LIST_MESSAGES + "/" + id);
                getContext().getContentResolver().notifyChange(CONTENT_URI_CHAT_LIST_MESSAGES,
                        null);
                break;
            case CHAT_MESSAGES_URI:
                id = mAppDbHelper.insertQuery(values, "chat_one_to_one");
                contentUri = Uri.parse(BASE_PATH_CHAT_MESSAGES + "/" + id);
                getContext().getContentResolver().notifyChange(CONTENT_URI_CHAT_MESSAGES, null);
                break;

            case GROUP_CHAT_MESSAGES_URI:
                id = mAppDbHelper.insertQuery(values, "chat_group_to_group");
                contentUri = Uri.parse(BASE_PATH_GORUP_CHAT_MESSAGES + "/" + id);
                getContext().getContentResolver().notifyChange(CONTENT_URI_GROUP_CHAT_MESSAGES, null);
                break;

            case WAITING_READ_STATUS_URI:
                id = mAppDbHelper.insertQuery(values, "waiting_read_satus");
                contentUri = Uri.parse(BASE_PATH_WAITING_READ_STATUS + "/" + id);
                break;
            case DRAFT_MESSAGE_URI:
                id = mAppDbHelper.insertQuery(values, "draft_message");
                contentUri = Uri.parse(BASE_PATH_DRAFT_MESSAGES + "/" + id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Every insert that reaches this point notifies the caller's URI, so cursors that query
        // registered on it reload.
        getContext().getContentResolver().notifyChange(uri, null);

        return contentUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int rowsDeleted = 0;
        int uriType = sURIMatcher.match(uri);
        Cursor msgCursor = null;
        // Stays -1 when no lookup runs or the lookup finds no row; the chat list refresh then
        // queries for, and deletes chat list rows with, group_or_chat_id -1.
        long friendId = -1;
        switch (uriType) {
            case PHONE_CONTACTS_URI:
                rowsDeleted = mAppDbHelper.delete("phone_contacts", selection,
                        selectionArgs);
                break;
            case PIN_CONTACTS_URI:
                rowsDeleted = mAppDbHelper.delete("pin_contacts", selection,
                        selectionArgs);
                break;
            case CHAT_LIST_MESSAGES_URI:
                rowsDeleted = mAppDbHelper.delete("chat_info_master", selection,
                        selectionArgs);
                break;
            case CHAT_MESSAGES_URI:
                // The lookup takes selectionArgs[0] to be the row _id, for example selection
                // "_id=?" with {"15"}. It must run before the delete because the row is gone
                // afterwards. A lookup failure is only printed, and the delete still goes ahead.
                if (selectionArgs != null) {
                    try {
                        String ftrQuery = "SELECT group_or_chat_id" +
                                " FROM chat_one_to_one WHERE _id" +
                                " = ? LIMIT 1";

                        msgCursor = mAppDbHelper.fetchQuery(ftrQuery,
                                new String[]{selectionArgs[0]});

                        if (msgCursor != null && msgCursor.moveToFirst()) {
                            friendId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow
                                    ("group_or_chat_id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (msgCursor != null && !msgCursor.isClosed()) {
                            msgCursor.close();
                        }
                    }
                }

                // The order is delete, notify, then refresh, so the chat list picks up the newest
                // message that is still left after the delete.
                rowsDeleted = mAppDbHelper.delete("chat_one_to_one", selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI_CHAT_MESSAGES, null);
                // The helper uses whatever table name it is given; the group branch below calls it
                // with chat_group_to_group.
                updateOtherTablesForChatOneToOne(friendId, "chat_one_to_one");
                break;
            case GROUP_CHAT_MESSAGES_URI:
                if (selectionArgs != null) {
                    try {
                        String ftrQuery = "SELECT group_or_chat_id"
                                + " FROM chat_group_to_group WHERE _id"
                                + " = ? LIMIT 1";
                        msgCursor = mAppDbHelper.fetchQuery(ftrQuery, new String[]{selectionArgs[0]});
                        if (msgCursor != null && msgCursor.moveToFirst()) {
                            friendId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow
                                    ("group_or_chat_id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (msgCursor != null && !msgCursor.isClosed()) {
                            msgCursor.close();
                        }
                    }
                }

                rowsDeleted = mAppDbHelper.delete("chat_group_to_group", selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI_GROUP_CHAT_MESSAGES, null);
                // Same refresh as the one-to-one branch, but it reads the newest remaining group
                // message.
                updateOtherTablesForChatOneToOne(friendId, "chat_group_to_group");
                break;
            case DRAFT_MESSAGE_URI:
                rowsDeleted = mAppDbHelper.delete("draft_message", selection,
                        selectionArgs);
                break;
            case WAITING_READ_STATUS_URI:
                rowsDeleted = mAppDbHelper.delete("waiting_read_satus", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Every matched delete notifies the caller's URI after the chat list work, even when
        // rowsDeleted is 0.
        final ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        int rowsUpdated = -1;
        Cursor msgCursor = null;
        long friendId, rowId;
        int conversationType;
        switch (uriType) {
            case PHONE_CONTACTS_URI:
                rowsUpdated = mAppDbHelper.updateQuery(values, "phone_contacts"
                        , selection, selectionArgs);
                break;
            // The recursive calls reuse the phone and pin branches, and each of them notifies its
            // own URI. Their selection is replaced by user_id = ?, so selectionArgs must hold
            // exactly one user id, and the caller's selection is not used.
            case FAVORITE_CONTACTS_URI:
                //UPDATE PHONE CONTACT EXISTS IN APP DATABASE
                update(CONTENT_URI_PHONE_CONTACTS, values, "user_id" + "= ? ", selectionArgs);
                //UPDATE PIN CONTACT EXISTS IN APP DATABASE
                update(CONTENT_URI_PIN_CONTACTS, values, "user_id" + "= ? ", selectionArgs);
                break;
            case PIN_CONTACTS_URI:
                rowsUpdated = mAppDbHelper.updateQuery(values, "pin_contacts",
                        selection, selectionArgs);
                break;
            case CHAT_LIST_MESSAGES_URI:
                rowsUpdated = mAppDbHelper.updateQuery(values, "chat_info_master",
                        selection, selectionArgs);
                break;
            case CHAT_MESSAGES_URI:
                rowsUpdated = mAppDbHelper.updateQuery(values, "chat_one_to_one", selection, selectionArgs);
                // A status change to MS_FILE_DOWNLOADED also notifies the image position URI,
                // whether or not any row actually changed.
                if (values.containsKey("message_status")) {
                    if (values.getAsInteger("message_status") == AppConstants.MS_FILE_DOWNLOADED) {
                        final ContentResolver cr = getContext().getContentResolver();
                        cr.notifyChange(CONTENT_URI_IMAGE_POSITION, null);
                    }
                }


                if (rowsUpdated > 0 && selectionArgs != null && selectionArgs.length >= 0) {
                    try {
                        String ftrQuery = "SELECT _id,group_or_chat_id"
                                + ",conversation_type FROM chat_one_to_one WHERE message_id = ? LIMIT 1";
                        msgCursor = mAppDbHelper.fetchQuery(ftrQuery, new String[]{selectionArgs[0]});
                        if (msgCursor != null && msgCursor.moveToFirst()) {
                            rowId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow
                                    ("_id"));
                            friendId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow
                                    ("group_or_chat_id"));
                            conversationType = msgCursor.getInt(msgCursor.getColumnIndexOrThrow
                                    ("conversation_type"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (msgCursor != null && !msgCursor.isClosed()) {
                            msgCursor.close();
                        }
                    }
                }
                break;
            case GROUP_CHAT_MESSAGES_URI:
                rowsUpdated = mAppDbHelper.updateQuery(values, "chat_group_to_group", selection, selectionArgs);

                if (values.containsKey("message_status")) {
                    if (values.getAsInteger("message_status") == AppConstants.MS_FILE_DOWNLOADED) {

                        final ContentResolver cr = getContext().getContentResolver();
                        cr.notifyChange(CONTENT_URI_IMAGE_POSITION, null);

                    }
                }


                if (rowsUpdated > 0 && selectionArgs != null && selectionArgs.length >= 0) {
                    try {
                        String ftrQuery = "SELECT _id"
                                + ",group_or_chat_id"
                                + ",conversation_type FROM chat_group_to_group"
                                + " WHERE message_id = ? LIMIT 1";

                        msgCursor = mAppDbHelper.fetchQuery(ftrQuery, new String[]{selectionArgs[0]});
                        if (msgCursor != null && msgCursor.moveToFirst()) {
                            rowId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow
                                    ("_id"));
                            friendId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow
                                    ("group_or_chat_id"));
                            conversationType = msgCursor.getInt(msgCursor.getColumnIndexOrThrow
                                    ("conversation_type"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (msgCursor != null && !msgCursor.isClosed()) {
                            msgCursor.close();
                        }
                    }
                }
                break;
            case DRAFT_MESSAGE_URI:
                rowsUpdated = mAppDbHelper.updateQuery(values,
                        "draft_message", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The caller's URI is notified for every matched code, after the type-specific work is
        // done.
        final ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);


        return rowsUpdated;
    }

    // Refreshes the chat list entry from the latest remaining message, or removes it when none is left.
    private void updateOtherTablesForChatOneToOne(long friendId, String tableName) {
        Cursor msgCursor = null;
        long sentReceivedTime;
        ContentValues values;
        int type;

        try {
            // Takes the newest row for the conversation by _id, not by time_sent_received.
            // tableName is concatenated into the SQL; the only callers are the two delete
            // branches, which pass fixed table names.
            String qry = "SELECT message,time_sent_received," +
                    "message_type FROM " + tableName + " WHERE " +
                    "group_or_chat_id=? " + " ORDER BY " +
                    "_id  DESC LIMIT 1 ";

            msgCursor = mAppDbHelper.fetchQuery(qry, new String[]{String.valueOf(friendId)});

            // No remaining row means the conversation is now empty, so the else branch deletes its
            // chat list row instead of updating it.
            if (msgCursor != null && msgCursor.moveToFirst()) {
                values = new ContentValues();
                type = msgCursor.getInt(msgCursor.getColumnIndexOrThrow("message_type"));
                // Text types copy the message itself, while image, audio, video, contact and
                // location types store a localized label from resources; for example an
                // auto-delete image becomes the txt_image string. Any other type leaves
                // last_message unset, so only time_last_modified changes.
                switch (type) {
                    case AppConstants.MT_CHAT:
                    case AppConstants.MT_CHAT_AUTO_DEL:
                        values.put("last_message", msgCursor.getString(
                                msgCursor.getColumnIndexOrThrow("message")));
                        break;
                    case AppConstants.MT_IMAGE:

                    case AppConstants.MT_IMAGE_AUTO_DEL:
                        values.put("last_message", getContext().getString(R.string.txt_image));
                        break;
                    case AppConstants.MT_AUDIO:
                        values.put("last_message", getContext().getString(R.string.txt_audio));
                        break;
                    case AppConstants.MT_VIDEO:
                        values.put("last_message", getContext().getString(R.string.txt_video));
                        break;
                    case AppConstants.MT_CONTACT:
                        values.put("last_message", getContext().getString(R.string.txt_contact));
                        break;
                    case AppConstants.MT_LOCATION:
                        values.put("last_message", getContext().getString(R.string.txt_location));
                        break;

                }
                // For every message type, time_last_modified is taken from the kept message's
                // time_sent_received.
                sentReceivedTime = msgCursor.getLong(msgCursor.getColumnIndexOrThrow("time_sent_received"));
                values.put("time_last_modified", sentReceivedTime);

                // Goes through the ContentResolver, which routes back into this provider's update
                // under the chat list code, so the chat list URI is also notified there.
                getContext().getContentResolver().update(CONTENT_URI_CHAT_LIST_MESSAGES, values
                        , "group_or_chat_id" + "=?", new String[]{String.valueOf(friendId)});
            } else {
                //DELETE RECORD
                getContext().getContentResolver().delete(CONTENT_URI_CHAT_LIST_MESSAGES,
                        "group_or_chat_id" + "=?", new String[]{String.valueOf(friendId)});
            }
            final ContentResolver cr = getContext().getContentResolver();
            cr.notifyChange(CONTENT_URI_CHAT_LIST_MESSAGES, null);
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the delete that called this method still
            // returns its count and sends its notification.
            e.printStackTrace();
        } finally {
            if (msgCursor != null && !msgCursor.isClosed()) {
                msgCursor.close();
            }
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // ContentProvider's default implementation calls insert once for each ContentValues and
        // returns the number of rows, so every row sends its own change notifications.
        return super.bulkInsert(uri, values);
    }

    private void checkColumns(String[] projection, int type) {
    }

}
