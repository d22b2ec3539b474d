/*
 * Keeps a local record of chat groups in the "chat_group" table through AppDbHelper and derives
 * group facts from group names. A name containing an underscore counts as a group, and the part
 * after the last underscore, with hyphens turned into spaces, is its title. makeNewGroup reads
 * every stored name through getGroupDetails before inserting, so a name already present is not
 * added again. getGroupChatId looks up the random number assigned when the group was inserted.
 */
package com.cyvevik.appconstants;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.databases.AppDbHelper;

import java.util.ArrayList;
import java.util.Random;

public class GroupUtils {

    /**
     * For example, "17_weekend-trip" splits into ["17", "weekend-trip"] and returns "weekend
     * trip". A name with no underscore comes back whole, with its hyphens replaced.
     */
    public static String getGroupDisplayName(String groupFullName) {
        String[] parts = groupFullName.split("_");

        String title = parts[parts.length - 1];

        return title.replace("-", " ");
    }

    /**
     * Any underscore anywhere in the name counts, so "a_b" returns true; a null name throws
     * NullPointerException.
     */
    public static boolean isGroupChat(String mDisplayName) {
        if (mDisplayName.contains("_")) {
            return true;
        }
        return false;
    }

    public static String getGroupChatId(AppDbHelper mAppDpHelper, String from) {
        Cursor mCursor;
        String chatId = null;
        String query = "SELECT "
                + "group_or_chat_id" + " FROM " + "chat_group"
                + " WHERE "
                + "group_name" + " = ?";
        mCursor = mAppDpHelper.fetchQuery(query, new String[]{from});
        // Returns null when no row matches; if several rows match, only the first row's id is
        // returned.
        if (mCursor != null && mCursor.moveToFirst()) {
            chatId = mCursor.getString(mCursor.getColumnIndex("group_or_chat_id"));
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return chatId;
    }

    /**
     * Synchronized on the class, so this method's read-then-insert cannot interleave with another
     * call to it in the same process.
     */
    public synchronized static void makeNewGroup(Context mContext, String groupName, String imageUrl) {
        Log.e("Group add 1", groupName);
        AppPreferences mAppPreferences = AppPreferences.getInstance(mContext);
        // The user id becomes a string so it can be tested as a prefix of groupName. Storage is
        // skipped only when imageUrl also starts with "group", and a null imageUrl throws.
        String myId = "" + mAppPreferences.getUserId();
        // skip groups created by this user
        if (imageUrl.startsWith("group") && groupName.startsWith(myId)) {
        } else {
            AppDbHelper mAppDpHelper = AppDbHelper.getInstance(mContext);
            ArrayList<String> groupsJoined = getGroupDetails(mAppDpHelper);
            if (!groupsJoined.contains(groupName)) {
                // nextInt(9000000) yields 0 to 8999999, so ids range from 100000 to 9099999.
                int groupId = 100000 + new Random().nextInt(9000000);
                ContentValues cv = new ContentValues();
                cv.put("group_or_chat_id", groupId);
                cv.put("group_name", groupName);
                cv.put("image_url", imageUrl);
                Log.e("Group add 2", groupName);
                mAppDpHelper.insertQuery(cv, "chat_group");
                // The count goes up (created or invited), so the next launch of the groups screen
                // shows the group list instead of the creation form.
                mAppPreferences.incrementGroupsCount();
            }
        }
    }

    public static ArrayList<String> getGroupDetails(AppDbHelper mAppDpHelper) {
        ArrayList<String> groups = new ArrayList<>();
        Cursor cursor = mAppDpHelper.fetchQuery("SELECT " + "group_name" + " FROM "
                + "chat_group");
        // A null cursor or an empty table yields an empty list, never null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    groups.add(cursor.getString(cursor.getColumnIndex("group_name")));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return groups;
    }

}
